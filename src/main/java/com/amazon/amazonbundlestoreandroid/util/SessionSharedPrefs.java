/*
 * Keeps the bundle store's session state in one private SharedPreferences file, with a typed
 * getter and setter for each key. A single instance lives in a static field: getInstance returns
 * null until setInstance has run with a Context, and Utilities' metric and logging helpers read
 * through that instance. Every setter writes through the one editor made in the constructor and
 * then commits, so the value is on disk when the setter returns. Some methods tie keys together:
 * the failed bundle id drives the retry counter, and a dynamic environment key overrides the
 * stored one.
 */
package com.amazon.amazonbundlestoreandroid.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.amazon.amazonbundlestoreandroid.Constants.Constants.BundleConstants;
import com.amazon.amazonbundlestoreandroid.Constants.LoadBundleFrequency;
import com.amazon.amazonbundlestoreandroid.Constants.UpdateFrequency;

/**
 * Each getter supplies its own default for an absent key. The defaults differ per key (true,
 * false, -1, 0, "", null or a BundleConstants value), so callers get a value rather than a
 * missing-key signal.
 */
public class SessionSharedPrefs {

    public final static String PREF_FILENAME = "com.amazon.amazonbundlestoreandroid";
    /**
     * Null until setInstance runs. Each later setInstance call replaces the earlier instance and
     * its editor.
     */
    public static SessionSharedPrefs sessionSharedPrefs = null;

    public final SharedPreferences pref;
    /**
     * Shared by every setter: each put waits in this editor until the commit in the same setter
     * writes it.
     */
    public final SharedPreferences.Editor editor;
    public static final String FIRST_REQUEST = "firstRequest";
    public static final String CURRENT_BUNDLE_ID = "currentBundleId";
    public static final String LOAD_BUNDLE_ID = "loadBundleId";
    public static final String PREVIOUS_FAILED_BUNDLE_ID = "previousFailedBundleId";
    public static final String PREVIOUS_STABLE_BUNDLE_ID = "previousStableBundleId";
    public static final String PREVIOUS_STABLE_BUNDLE_VERSION_CODE = "previousStableBundleVersionCode";
    public static final String APP_ID = "applicationId";
    public static final String DEVICE_ID = "deviceId";
    public static final String ENVIRONMENT_KEY = "EnvironmentKey";
    public static final String USING_DCM = "usingDCM";
    public static final String BUCKET = "bucket";
    public static final String LAST_UPDATE_TIME_STAMP = "lastUpdateTimeStamp";
    public static final String CERTIFICATE_URL = "certificateUrl";
    public static final String UPDATE_FREQUENCY = "updateFrequency";
    public static final String LOAD_BUNDLE_FREQUENCY = "loadBundleFrequency";
    public static final String APP_VERSION = "AppVersion";
    public static final String TRACK_METRICS = "trackMetrics";
    public static final String SHOULD_LOAD_BUNDLE = "shouldLoadBundle";
    public static final String RUN_IN_DEBUG = "runInDebug";
    public static final String LOAD_BUILD_VERSION = "loadBuildVersion";
    public static final String CURRENT_BUILD_VERSION = "currentBuildVersion";
    public static final String PREVIOUS_STABLE_BUILD_VERSION = "previousStableBuildVersion";
    public static final String BUNDLE_VERSION_CODE = "bundleVersionCode";
    public static final String BUNDLE_CONSTRUCTION_COMPLETE = "bundleConstructionComplete";
    public static final String NO_OF_RETRIES = "noOfRetries";
    public static final String BUNDLE_UPDATE_MESSAGE = "bundleUpdateMessage";
    public static final String DYNAMIC_ENVIRONMENT_KEY = "dynamicEnvironmentKey";
    public static final String PERMANENTLY_FAILED_BUNDLE_ID = "permanentlyFailedBundleId";
    public static final String USER_ID = "userId";
    public static final String SHOW_PROGRESS = "showProgress";
    public static final String SHOULD_ADD = "shouldAdd";
    public static final String DEFAULT_BUNDLE_FILE_NAME = "defaultBundleFileName";

    public SessionSharedPrefs(Context context) {
        // getSharedPreferences hands back the same object for the same name within a process, so
        // separate instances see each other's commits.
        this.pref = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        this.editor = pref.edit();
        this.editor.apply();
    }

    public static SessionSharedPrefs getInstance() {
        return sessionSharedPrefs;
    }

    public static void setInstance(Context context) {
        sessionSharedPrefs = new SessionSharedPrefs(context);
    }

    /**
     * Defaults to true, so a fresh install reports a first request until false is stored.
     */
    public boolean isFirstRequest() { return this.pref.getBoolean(FIRST_REQUEST, true);}

    public void setFirstRequest(boolean firstRequest) {
        this.editor.putBoolean(FIRST_REQUEST, firstRequest);
        // commit writes synchronously and returns whether it succeeded; every setter here ignores
        // that result.
        this.editor.commit();
    }

    public String getCurrentBundleId() {
        return this.pref.getString(CURRENT_BUNDLE_ID, BundleConstants.DEFAULT_BUNDLE_ID); // Default value.
    }

    public void setCurrentBundleId(String bundleId) {
        this.editor.putString(CURRENT_BUNDLE_ID, bundleId);
        this.editor.commit();
    }

    public String getLoadBundleId() {
        return this.pref.getString(LOAD_BUNDLE_ID, BundleConstants.DEFAULT_BUNDLE_ID); // Default value.
    }

    public void setLoadBundleId(String bundleId) {
        this.editor.putString(LOAD_BUNDLE_ID, bundleId);
        this.editor.commit();
    }

    /**
     * Only setPreviousFailedBundleId and incrementNoOfRetries read this; an empty string means no
     * failure is recorded.
     */
    private String getPreviousFailedBundleId() {
        return this.pref.getString(PREVIOUS_FAILED_BUNDLE_ID, "");
    }

    public void setPreviousFailedBundleId(String bundleId) {
        // The retry count belongs to one failed bundle. A different id, compared ignoring case,
        // restarts it at 0, while the same id keeps it. Example: stored "b1" with 2 retries; "B1"
        // keeps 2, but "b2" resets to 0. A null id never equals the stored string, so it resets
        // too.
        if(!getPreviousFailedBundleId().equalsIgnoreCase(bundleId)){
            resetNoOfRetries();
        }
        // The reset and the new id are written by two separate commits, reset first.
        this.editor.putString(PREVIOUS_FAILED_BUNDLE_ID, bundleId);
        this.editor.commit();
    }


    public String getPreviousStableBundleId() {
        return this.pref.getString(PREVIOUS_STABLE_BUNDLE_ID, "");
    }

    public void setPreviousStableBundleId(String bundleId) {
        this.editor.putString(PREVIOUS_STABLE_BUNDLE_ID, bundleId);
        this.editor.commit();
    }

    public int getPreviousStableBundleVersionCode(){
        // -1 means no stable version code has been saved.
        return this.pref.getInt(PREVIOUS_STABLE_BUNDLE_VERSION_CODE, -1);
    }

    public void setPreviousStableBundleVersionCode(int versionCode){
        this.editor.putInt(PREVIOUS_STABLE_BUNDLE_VERSION_CODE, versionCode);
        this.editor.commit();
    }

    public String getApplicationId() {
        return this.pref.getString(APP_ID, "");
    }

    public void setApplicationId(String applicationId) {
        this.editor.putString(APP_ID, applicationId);
        this.editor.commit();
    }

    public String getDeviceId() {
        return this.pref.getString(DEVICE_ID, "");
    }

    public void setDeviceId(String deviceId) {
        this.editor.putString(DEVICE_ID, deviceId);
        this.editor.commit();
    }

    public String getEnvironmentKey() {
        // A non-empty dynamic key wins. An empty or absent one falls through to ENVIRONMENT_KEY,
        // which gives null when never set.
        String dynamicEnvironmentKey = getDynamicEnvironmentKey();
        if(!TextUtils.isEmpty(dynamicEnvironmentKey))
            return dynamicEnvironmentKey;
        return this.pref.getString(ENVIRONMENT_KEY, null);
    }

    public void setEnvironmentKey(String environmentKey) {
        this.editor.putString(ENVIRONMENT_KEY, environmentKey);
        this.editor.commit();
    }

    public boolean getUsingDCM() { // Default false
        return this.pref.getBoolean(USING_DCM, false);
    }

    public void setUsingDCM(boolean usingDCM) {
        this.editor.putBoolean(USING_DCM, usingDCM);
        this.editor.commit();
    }

    public String getBucket() { // Falls back to a random bucket when none is stored
        // The fallback is computed on every call, even when a bucket is stored, and is not written
        // back. Until setBucket runs, each read can return a different number from 0 to 99.
        return this.pref.getString(BUCKET, Utilities.getBucket());
    }

    public void setBucket(String bucket) {
        this.editor.putString(BUCKET, bucket);
        this.editor.commit();
    }

    public String getCertificateUrl() {
        return this.pref.getString(CERTIFICATE_URL, "");
    }

    public void setCertificateUrl(String certificateUrl) {
        this.editor.putString(CERTIFICATE_URL, certificateUrl);
        this.editor.commit();
    }

    public long getLastUpdateTimeStamp() {
        return this.pref.getLong(LAST_UPDATE_TIME_STAMP, 0);
    }

    public void setLastUpdateTimeStamp(long lastUpdateTimeStamp) {
        this.editor.putLong(LAST_UPDATE_TIME_STAMP, lastUpdateTimeStamp);
        this.editor.commit();
    }

    public UpdateFrequency getUpdateFrequency() {
        // The enum is stored as its int value and turned back into an enum by
        // UpdateFrequency.getFrequency. When absent, APP_RESUME's value is used.
        return UpdateFrequency.getFrequency(this.pref.getInt(UPDATE_FREQUENCY, UpdateFrequency.APP_RESUME.getValue()));
    }

    /**
     * The Integer is unboxed for putInt, so null throws NullPointerException. Whatever int is
     * stored is later handed to UpdateFrequency.getFrequency.
     */
    public void setUpdateFrequency(Integer frequency) {
        this.editor.putInt(UPDATE_FREQUENCY, frequency);
        this.editor.commit();
    }

    public LoadBundleFrequency getLoadBundleFrequency() {
        // Same int round trip as getUpdateFrequency, defaulting to ON_APP_RESUME's value.
        return LoadBundleFrequency.getLoadBundleFrequency(this.pref.getInt(LOAD_BUNDLE_FREQUENCY, LoadBundleFrequency.ON_APP_RESUME.getValue()));
    }

    public void setLoadBundleFrequency(Integer frequency) {
        this.editor.putInt(LOAD_BUNDLE_FREQUENCY, frequency);
        this.editor.commit();
    }

    public String getAppVersion() {
        return this.pref.getString(APP_VERSION, null);
    }

    public void setAppVersion(String appVersion) {
        this.editor.putString(APP_VERSION, appVersion);
        this.editor.commit();
    }

    public boolean getTrackMetrics() {
        // Defaults to true, so metrics are tracked unless they are turned off.
        return this.pref.getBoolean(TRACK_METRICS, true);
    }

    public void setTrackMetrics(boolean trackMetrics) {
        this.editor.putBoolean(TRACK_METRICS, trackMetrics);
        this.editor.commit();
    }

    /**
     * Returns whether the bundle should be loaded; false by default.
     */
    public boolean shouldLoadBundle() {
        return this.pref.getBoolean(SHOULD_LOAD_BUNDLE, false);
    }

    public void setShouldLoadBundle(boolean shouldLoadBundle) {
        this.editor.putBoolean(SHOULD_LOAD_BUNDLE, shouldLoadBundle);
        this.editor.commit();
    }

    public String getLoadBuildVersion() {
        // The load, current and previous stable build versions all fall back to
        // BundleConstants.OFFLINE_BUILD_VERSION when unset.
        return this.pref.getString(LOAD_BUILD_VERSION, BundleConstants.OFFLINE_BUILD_VERSION);
    }

    public void setLoadBuildVersion(String loadBuildVersion) {
        this.editor.putString(LOAD_BUILD_VERSION, loadBuildVersion);
        this.editor.commit();
    }

    public String getCurrentBuildVersion() {
        return this.pref.getString(CURRENT_BUILD_VERSION, BundleConstants.OFFLINE_BUILD_VERSION);
    }

    public void setCurrentBuildVersion(String currentBuildVersion) {
        this.editor.putString(CURRENT_BUILD_VERSION, currentBuildVersion);
        this.editor.commit();
    }

    public String getPreviousStableBuildVersion() {
        return this.pref.getString(PREVIOUS_STABLE_BUILD_VERSION, BundleConstants.OFFLINE_BUILD_VERSION);
    }

    public void setPreviousStableBuildVersion(String versionString) {
        this.editor.putString(PREVIOUS_STABLE_BUILD_VERSION, versionString);
        this.editor.commit();
    }

    public int getBundleVersionCode() {
        // -1 when no version code is stored; Utilities.addCommonAttributes reports this value as
        // the bundle version.
        return this.pref.getInt(BUNDLE_VERSION_CODE, -1);
    }

    public void setBundleVersionCode(int versionCode) {
        this.editor.putInt(BUNDLE_VERSION_CODE, versionCode);
        this.editor.commit();
    }

    public void setBundleConstructionComplete(boolean constructionComplete) {
        this.editor.putBoolean(BUNDLE_CONSTRUCTION_COMPLETE, constructionComplete);
        this.editor.commit();
    }

    public boolean isBundleConstructionComplete() {
        // False until true is stored.
        return this.pref.getBoolean(BUNDLE_CONSTRUCTION_COMPLETE, false);
    }

    public int getNoOfRetries() {
        return this.pref.getInt(NO_OF_RETRIES, 0);
    }

    public void incrementNoOfRetries() {
        // Retries are counted only while a failed bundle id is recorded; with none stored, this
        // call changes nothing. Example: failed id "b1" and count 2 becomes 3.
        if(!TextUtils.isEmpty(getPreviousFailedBundleId())) {
            int oldRetries = getNoOfRetries();
            oldRetries++;
            this.editor.putInt(NO_OF_RETRIES, oldRetries);
            this.editor.commit();
        }
    }

    public void resetNoOfRetries() {
        // Leaves the failed bundle id itself as it is.
        this.editor.putInt(NO_OF_RETRIES, 0);
        this.editor.commit();
    }

    public String getBundleUpdateMessage() {
        // This prompt is returned whenever no custom message has been stored.
        return this.pref.getString(BUNDLE_UPDATE_MESSAGE, "A new app update is available! Would you like to install?");
    }

    public void setBundleUpdateMessage(String updateMessage) {
        this.editor.putString(BUNDLE_UPDATE_MESSAGE, updateMessage);
        this.editor.commit();
    }

    public void setDynamicEnvironmentKey(String dynamicEnvironmentKey){
        this.editor.putString(DYNAMIC_ENVIRONMENT_KEY, dynamicEnvironmentKey);
        this.editor.commit();
    }

    /**
     * Read only through getEnvironmentKey.
     */
    private String getDynamicEnvironmentKey(){
        return this.pref.getString(DYNAMIC_ENVIRONMENT_KEY, null);
    }

    public void setRunInDebug(boolean runInDebug) {
        this.editor.putBoolean(RUN_IN_DEBUG, runInDebug);
        this.editor.commit();
    }

    public boolean shouldRunInDebug() {
        // Utilities.printLog and printError log nothing while this flag is false, which is its
        // default.
        return this.pref.getBoolean(RUN_IN_DEBUG, false);
    }

    public void setPermanentlyFailedBundleId(String permanentlyFailedBundleId){
        this.editor.putString(PERMANENTLY_FAILED_BUNDLE_ID, permanentlyFailedBundleId);
        this.editor.commit();
    }

    public String getPermanentlyFailedBundleId(){
        return this.pref.getString(PERMANENTLY_FAILED_BUNDLE_ID, "");
    }

    public void setUserId(String userId) {
        this.editor.putString(USER_ID, userId);
        this.editor.commit();
    }

    public String getUserId() {
        return this.pref.getString(USER_ID, "");
    }


    public boolean getShowProgress() {
        return pref.getBoolean(SHOW_PROGRESS, false);
    }

    public void setShowProgress(boolean showProgress) {
        this.editor.putBoolean(SHOW_PROGRESS, showProgress);
        this.editor.commit();
    }

    public void setShouldAdd(boolean shouldAdd) {
        this.editor.putBoolean(SHOULD_ADD, shouldAdd);
        this.editor.commit();
    }

    public boolean getShouldAdd() {
        return pref.getBoolean(SHOULD_ADD, false);
    }

    public String getDefaultBundleFileName() {
        // Falls back to BundleConstants.ABS_STORED_JS_FILENAME until another name is stored.
        return pref.getString(DEFAULT_BUNDLE_FILE_NAME, BundleConstants.ABS_STORED_JS_FILENAME);
    }

    public void setDefaultBundleFileName(String fileName) {
        this.editor.putString(DEFAULT_BUNDLE_FILE_NAME, fileName);
        this.editor.commit();
    }
}
