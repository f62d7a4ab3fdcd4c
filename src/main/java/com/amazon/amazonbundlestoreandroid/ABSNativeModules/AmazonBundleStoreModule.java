/*
 * Exposes the bundle store to React Native JavaScript as a native module. It publishes the stored
 * bundle version code and the frequency codes as constants, and it writes update frequency, load
 * frequency and the environment key into the shared SessionSharedPrefs singleton. Sync requests go
 * to the shared AmazonBundleStoreUpdateManager. Each bridge method settles its Promise with a
 * message string or a rejection, except sync, which leaves that to the update manager.
 */
package com.amazon.amazonbundlestoreandroid.ABSNativeModules;

import android.app.Activity;
import android.text.TextUtils;

import com.amazon.amazonbundlestoreandroid.AmazonBundleStore;
import com.amazon.amazonbundlestoreandroid.AmazonBundleStoreUpdateManager;
import com.amazon.amazonbundlestoreandroid.Constants.LoadBundleFrequency;
import com.amazon.amazonbundlestoreandroid.Constants.UpdateFrequency;
import com.amazon.amazonbundlestoreandroid.util.SessionSharedPrefs;
import com.amazon.amazonbundlestoreandroid.util.Utilities;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;

public class AmazonBundleStoreModule extends ReactContextBaseJavaModule {

    public SessionSharedPrefs sessionSharedPrefs;
    public final AmazonBundleStoreUpdateManager updateManager;

    public AmazonBundleStoreModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.sessionSharedPrefs = SessionSharedPrefs.getInstance();
        // Both collaborators are process-wide singletons, and the module registers itself with the
        // update manager so the manager holds a reference back to this instance.
        this.updateManager = AmazonBundleStoreUpdateManager.getInstance(reactContext);
        this.updateManager.setAmazonBundleStoreModule(this);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name through React Native's NativeModules.
        return "AmazonBundleStore";
    }

    /**
     * Sets reactInstanceManager from React Native's ReactNativeHost class, if it is not set yet.
     */
    private void setReactNativeInstanceManager() {
        // An instance manager that is already set is left untouched, so only the first successful
        // lookup is stored.
        if (AmazonBundleStore.getReactInstanceManager() != null) return;

        Activity currentActivity = getCurrentActivity();
        Utilities.printLog("current activity = " + currentActivity);
        // Without an attached activity there is no Application to ask, so the manager stays unset
        // and a later call may try again.
        if (currentActivity == null) return;

        // Only an application implementing ReactApplication exposes a ReactNativeHost; any other
        // application leaves the manager unset.
        if (getCurrentActivity().getApplication() instanceof ReactApplication) {
            ReactApplication reactApplication = ((ReactApplication) getCurrentActivity().getApplication());
            if (reactApplication.getReactNativeHost() == null) return;
            AmazonBundleStore.setReactInstanceManager(reactApplication.getReactNativeHost().getReactInstanceManager());
        }
    }

    public Activity getActivity() {
        return getCurrentActivity();
    }

    @ReactMethod
    @Deprecated
    public void setEnvironmentKey(String environmentKey, Promise promise) {
        sessionSharedPrefs.setDynamicEnvironmentKey(environmentKey);
        // Both messages are built after the key is stored, so each reports whatever key the prefs
        // hold after the call. An empty or null argument selects the restoring message.
        String successResponse = "Amazon Bundle Store Environment Key updated to " + SessionSharedPrefs.getInstance().getEnvironmentKey();
        String emptyEnvKeyErr = String.format("Restoring environment key to %s since environment key provided is empty", SessionSharedPrefs.getInstance().getEnvironmentKey());
        String response = (TextUtils.isEmpty(environmentKey)) ? emptyEnvKeyErr : successResponse;
        promise.resolve(response);
    }

    @Override
    public Map<String, Object> getConstants() {
        // React Native reads these constants when it sets up the module, which makes this an early
        // point to capture the instance manager.
        setReactNativeInstanceManager();
        final Map<String, Object> constants = new HashMap<>();
        constants.put("bundleVersionCode", sessionSharedPrefs.getBundleVersionCode());
        constants.put("UpdateFrequencyAppStart", UpdateFrequency.APP_START.getValue());
        constants.put("UpdateFrequencyAppResume", UpdateFrequency.APP_RESUME.getValue());
        constants.put("UpdateFrequencyManual", UpdateFrequency.MANUAL.getValue());
        constants.put("LoadBundleFrequencyManual", LoadBundleFrequency.MANUAL.getValue());
        constants.put("LoadBundleFrequencyImmediate", LoadBundleFrequency.IMMEDIATE.getValue());
        constants.put("LoadBundleFrequencyOnAppStart", LoadBundleFrequency.ON_APP_START.getValue());
        constants.put("LoadBundleFrequencyOnAppResume", LoadBundleFrequency.ON_APP_RESUME.getValue());

        return constants;
    }

    @ReactMethod
    public void sync(Promise promise) {
        // The promise is passed on unsettled, and the update manager decides when it is resolved
        // or rejected.
        updateManager.checkForUpdates(promise);
    }

    @ReactMethod
    public void setUpdateFrequency(Integer value, Promise promise) {
        // getFrequency yields null for a code that matches no UpdateFrequency, and only a matching
        // code is written to the prefs. The raw Integer is stored, not the enum.
        UpdateFrequency frequency = UpdateFrequency.getFrequency(value);
        if (frequency != null) {
            sessionSharedPrefs.setUpdateFrequency(value);
            promise.resolve("Bundle Update frequency check is updated to " + frequency.toString());
        } else {
            promise.reject("Error: ", "The set update frequency is not valid");
        }
    }

    @ReactMethod
    public void setLoadBundleFrequency(Integer value, Promise promise) {
        // Validation works as in setUpdateFrequency: an unknown code is rejected without touching
        // the stored load frequency.
        LoadBundleFrequency loadBundleFrequency = LoadBundleFrequency.getLoadBundleFrequency(value);
        if (loadBundleFrequency != null) {
            sessionSharedPrefs.setLoadBundleFrequency(value);
            promise.resolve("Loading of a Bundle is updated to " + loadBundleFrequency.toString());
        } else {
            promise.reject("Error", "The set value of bundle loading is not valid");
        }
    }

    @ReactMethod
    public void getBuildVersion(Promise promise) {
        try {
            // Any exception from the lookup becomes a rejection with a fixed message, so
            // JavaScript never receives the exception itself.
            promise.resolve(AmazonBundleStore.getBuildVersion());
        } catch (Exception e) {
            promise.reject("Error", "Valid build version not set with ABS yet");
        }
    }

    @ReactMethod
    public void setSegmentId(String environmentKey, Promise promise) {
        // This takes the same path as setEnvironmentKey: the argument is stored as the dynamic
        // environment key, and the reply reports the key in effect afterwards.
        sessionSharedPrefs.setDynamicEnvironmentKey(environmentKey);
        String successResponse = "Amazon Bundle Store Environment Key updated to " + SessionSharedPrefs.getInstance().getEnvironmentKey();
        String emptyEnvKeyErr = String.format("Restoring environment key to %s since environment key provided is empty", SessionSharedPrefs.getInstance().getEnvironmentKey());
        String response = (TextUtils.isEmpty(environmentKey)) ? emptyEnvKeyErr : successResponse;
        promise.resolve(response);
    }
}
