/*
 * Checks a remote metadata service for a newer JavaScript bundle, gets and verifies it, and points
 * React Native at it so the next context uses the new code. A check runs from checkForUpdates to
 * getMetadataApiCall, which takes one of three paths. A rollback goes to the previous stable
 * bundle. An already downloaded bundle is reused or rebuilt through loadExistingBundle. Otherwise
 * the bundle is fetched, its certificate is fetched or read from disk, and both are verified
 * before loading. Bundle ids, build versions, version codes, retry counts and load flags persist
 * in the shared SessionSharedPrefs, and startTime gives elapsed times for success and failure
 * metrics.
 */
package com.amazon.amazonbundlestoreandroid;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.amazon.amazonbundlestoreandroid.ABSNativeModules.AmazonBundleStoreModule;
import com.amazon.amazonbundlestoreandroid.Constants.Constants.BundleConstants;
import com.amazon.amazonbundlestoreandroid.Constants.Constants.IntentStrings;
import com.amazon.amazonbundlestoreandroid.Constants.LoadBundleFrequency;
import com.amazon.amazonbundlestoreandroid.Retrofit.Api.ApiResponseHandler;
import com.amazon.amazonbundlestoreandroid.Retrofit.Api.ErrorResponse;
import com.amazon.amazonbundlestoreandroid.Retrofit.Api.GetBundle;
import com.amazon.amazonbundlestoreandroid.Retrofit.Api.GetMetadata.GetMetadata;
import com.amazon.amazonbundlestoreandroid.Retrofit.Api.GetMetadata.GetMetadataResponse;
import com.amazon.amazonbundlestoreandroid.Retrofit.Api.GetPublicCert;
import com.amazon.amazonbundlestoreandroid.Retrofit.RetrofitConstants.HeaderConstants;
import com.amazon.amazonbundlestoreandroid.metrics.ABSMetricsConstants.FailureType;
import com.amazon.amazonbundlestoreandroid.metrics.DCMMetricsConnector;
import com.amazon.amazonbundlestoreandroid.metrics.MetricsConnector;
import com.amazon.amazonbundlestoreandroid.metrics.MetricsEventCreator;
import com.amazon.amazonbundlestoreandroid.util.FileUtils;
import com.amazon.amazonbundlestoreandroid.util.SessionSharedPrefs;
import com.amazon.amazonbundlestoreandroid.util.Utilities;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.Promise;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Class which implements the core Amazon Bundle Store feature.
 */
public class AmazonBundleStoreUpdateManager {

    /**
     * Volatile so the double-checked locking in getInstance never gives another thread a partly
     * built instance.
     */
    public static volatile AmazonBundleStoreUpdateManager ourInstance;

    public MetricsConnector metricsConnector;
    public SessionSharedPrefs sessionSharedPrefs;
    public Context context;
    /**
     * Reset when each metadata request starts; createEvent and sendFailure subtract it from the
     * current time to report elapsed milliseconds.
     */
    public long startTime;
    public final Gson gson;
    public final String filesDirPath;
    public AmazonBundleStoreModule amazonBundleStoreModule;
    /**
     * Volatile because it is written from runnables posted to the main thread and may be read from
     * other threads.
     */
    public volatile String currentlyLoadedBuildVersion;

    public AmazonBundleStoreUpdateManager(Context context) {
        this.sessionSharedPrefs = SessionSharedPrefs.getInstance();
        this.gson = new Gson();
        this.context = context;
        // Captured once from the first context; it is the root directory for saved certificates
        // and constructed bundles, and later getInstance calls do not refresh it.
        this.filesDirPath = context.getFilesDir().getAbsolutePath();
        metricsConnector = new DCMMetricsConnector(this.context, BuildConfig.SERVICE_NAME);
    }

    /**
     * Method to get the singleton instance of the class.
     *
     * @param context the context of the application.
     * @return instance of the class
     */
    public static AmazonBundleStoreUpdateManager getInstance(Context context) {
        // Double-checked locking: the unsynchronized test keeps later calls cheap, and the second
        // test inside the lock stops two threads that both saw null from building two instances.
        if (ourInstance == null) {
            synchronized (AmazonBundleStoreUpdateManager.class) {
                if (ourInstance == null) {
                    ourInstance = new AmazonBundleStoreUpdateManager(context);
                }
            }
        } else {
            // Later calls swap in the newest context and pass it to the metrics connector, so
            // broadcasts and events use it from then on.
            ourInstance.context = context;
            ourInstance.metricsConnector.setContext(context);
        }
        return ourInstance;
    }


    public void checkForUpdates(final Promise promise) {
        // Uses the same class lock as getInstance, so starting a check cannot overlap creating the
        // singleton or starting another check.
        synchronized (AmazonBundleStoreUpdateManager.class) {
            getMetadataApiCall(promise);
        }
    }

    /**
     * Method to check the latest bundle metadata and download or load the bundle when needed.
     *
     * @param promise promise instance.
     */
    private void getMetadataApiCall(final Promise promise) {

        // Offline is resolved, not rejected, so it neither counts as a retry nor records a failure
        // metric.
        if (!Utilities.isNetworkConnected(context)) {
            promise.resolve("No network connection");
            return;
        }

        startTime = System.currentTimeMillis();
        new GetMetadata(new ApiResponseHandler<GetMetadataResponse>() {
            @Override
            public void handleResponse(Response<GetMetadataResponse> metadataResponseApi, final GetMetadataResponse metadataResponse, ErrorResponse error) {
                if (metadataResponse != null) {

                    sessionSharedPrefs.setFirstRequest(false);

                    // The server's bucket header wins; Utilities.getBucket is the fallback when
                    // the header is missing or empty.
                    String bucket = metadataResponseApi.headers().get(HeaderConstants.BUCKET);
                    if (TextUtils.isEmpty(bucket)) {
                        bucket = Utilities.getBucket();
                    }
                    metadataResponse.setBucket(bucket);

                    sessionSharedPrefs.setTrackMetrics(metadataResponse.getTrackMetrics());

                    if (metadataResponse.isUpdate()) {

                        if (metadataResponse.isRollback()) {
                            // Must run before setRollbackMetadata, which overwrites the version
                            // code; with a stored code of 4 the success event records 5.
                            createEvent(sessionSharedPrefs.getBundleVersionCode() + 1);
                            setRollbackMetadata();
                            promise.resolve("Rollback triggered");

                            // Checked again because the fallback bucket may itself be empty, and
                            // an empty value must not overwrite the stored bucket.
                            if (!TextUtils.isEmpty(metadataResponse.getBucket())) {
                                sessionSharedPrefs.setBucket(metadataResponse.getBucket());
                            }
                            loadDownloadedBundle(metadataResponse);

                        } else {
                            // An offered bundle that is already the one marked to load is no
                            // update. A bundle that was already downloaded is reused; any other
                            // bundle is downloaded.
                            if (!(sessionSharedPrefs.getLoadBundleId().equalsIgnoreCase(metadataResponse.getBundleId()))) {
                                // The current id matches but the load id does not, so the bundle
                                // is on disk but not yet marked to load.
                                if (sessionSharedPrefs.getCurrentBundleId().equalsIgnoreCase(metadataResponse.getBundleId())) {
                                    loadExistingBundle(metadataResponse, promise);
                                } else {
                                    // Stored before the download starts; createEvent clears it on
                                    // success, so it stays set only when download, verification or
                                    // saving does not succeed.
                                    sessionSharedPrefs.setPreviousFailedBundleId(metadataResponse.getBundleId());
                                    downloadBundle(metadataResponse, promise);
                                }
                            } else {
                                promise.resolve("There is no bundle update");
                            }
                        }
                    } else {
                        // The server confirms the version the client sent, so nothing is
                        // downloaded; at most the load id is brought up to the current one.
                        if (metadataResponse.isResolvedToSame()) {
                            Utilities.printLog("Using the same version that is sent to server.");

                            if (!(sessionSharedPrefs.getLoadBundleId().equalsIgnoreCase(sessionSharedPrefs.getCurrentBundleId()))) {
                                sessionSharedPrefs.setLoadBundleId(sessionSharedPrefs.getCurrentBundleId());
                                sessionSharedPrefs.setLoadBuildVersion(sessionSharedPrefs.getCurrentBuildVersion());
                                Utilities.printLog("Updating the load bundle id to use the current downloaded bundle.");
                                // Copies the stored version code into the response so a MANUAL
                                // broadcast reports the right version.
                                metadataResponse.setBundleVersion(sessionSharedPrefs.getBundleVersionCode());
                                loadDownloadedBundle(metadataResponse);
                            }
                            promise.resolve("There is no bundle update");
                        } else {
                            promise.resolve("There is no bundle update");
                            // With no update and the default bundle marked to load, the current
                            // fields are reset to the default id, offline build version and code
                            // -1.
                            if (sessionSharedPrefs.getLoadBundleId().equalsIgnoreCase(BundleConstants.DEFAULT_BUNDLE_ID)) {
                                sessionSharedPrefs.setBundleVersionCode(-1);
                                sessionSharedPrefs.setCurrentBundleId(BundleConstants.DEFAULT_BUNDLE_ID);
                                sessionSharedPrefs.setCurrentBuildVersion(BundleConstants.OFFLINE_BUILD_VERSION);
                            }
                        }
                    }
                } else {
                    // A null body is treated as failure; error is then expected to be non-null.
                    sendFailure(promise, error.getMessage(), FailureType.METADATA_RESPONSE, error.getCode());
                }
            }
        }).apiCall();
    }

    /**
     * Method for load the bundle and record success event. Once the success event is recorded and session shared pref is reset.
     *
     * @param metadataResponse {@link GetMetadataResponse}
     * @param bundleVersionCode bundle version code recorded with the success event.
     * @param promise          resolved with the metadata serialized as JSON.
     */
    private void loadBundleAndRecordSuccess(final GetMetadataResponse metadataResponse, int bundleVersionCode, Promise promise) {
        // The order is load, then record success, which resets retries and clears the previous
        // failed id, then resolve with the metadata as JSON.
        loadDownloadedBundle(metadataResponse);
        createEvent(bundleVersionCode);
        promise.resolve(this.gson.toJson(metadataResponse));
    }

    private void verifyAndSave(byte[] encodedBundle, byte[] encodedCert, final GetMetadataResponse metadataResponse, final Promise promise) {
        // Read before verification starts, so the success event records the code stored at this
        // point.
        final int bundleVersionCode = sessionSharedPrefs.getBundleVersionCode();
        new VerifierAndSaver(metadataResponse, encodedBundle, encodedCert, filesDirPath, new UpdateCompletionHandler() {
            @Override
            public void handleCompletion(String errorMessage, String type) {
                // A non-null type marks failure and is passed on as the metric's failure type.
                if (type != null) {
                    sendFailure(promise, errorMessage, type);
                } else {
                    loadBundleAndRecordSuccess(metadataResponse, bundleVersionCode, promise);
                }
            }
        }).execute();
    }

    private void downloadBundle(final GetMetadataResponse metadataResponse, final Promise promise) {
        new GetBundle(metadataResponse.getBundleDownloadUrl(), new ApiResponseHandler<ResponseBody>() {
            @Override
            public void handleResponse(Response<ResponseBody> response, ResponseBody responseBody, ErrorResponse error) {
                // Cleared on every response, successful or not, so loadExistingBundle rebuilds
                // instead of trusting an incomplete bundle.
                sessionSharedPrefs.setBundleConstructionComplete(false);
                if (responseBody != null) {
                    try {
                        // Reads the whole body into memory; it is only used once the certificate
                        // is available.
                        byte[] encodedBundle = responseBody.bytes();
                        downloadCert(metadataResponse, promise, encodedBundle);
                    } catch (IOException e) {
                        sendFailure(promise, "Unable to download bundle.", FailureType.IO_OPERATION_BUNDLE);
                    }
                } else {
                    sendFailure(promise, error.getMessage(), FailureType.BUNDLE_DOWNLOAD, error.getCode());
                }
            }
        }).apiCall();
    }

    private void downloadCert(final GetMetadataResponse metadataResponse, final Promise promise, final byte[] encodedBundle) {
        // A certificate saved earlier under this cert value is reused; the network is used only
        // when none is found.
        InputStream fis = FileUtils.getSavedCertFile(metadataResponse.getCert(), filesDirPath);
        if (fis == null) {
            // This flag travels in metadataResponse to VerifierAndSaver, marking the certificate
            // as freshly downloaded; it is false when read from disk.
            metadataResponse.setSaveCert(true);
            new GetPublicCert(metadataResponse.getCert(), new ApiResponseHandler<ResponseBody>() {
                @Override
                public void handleResponse(Response<ResponseBody> response, ResponseBody responseBody, ErrorResponse error) {
                    if (responseBody != null) {
                        try {
                            verifyAndSave(encodedBundle, responseBody.bytes(), metadataResponse, promise);
                        } catch (IOException e) {
                            sendFailure(promise, "Unable to parse certificate.", FailureType.IO_OPERATION_CERT);
                        }
                    } else {
                        sendFailure(promise, error.getMessage(), FailureType.CERT_DOWNLOAD, error.getCode());
                    }
                }
            }).apiCall();
        } else {
            metadataResponse.setSaveCert(false);
            try {
                // The broad catch also covers exceptions thrown synchronously from verifyAndSave,
                // which are all reported as CERT_LOADING.
                verifyAndSave(encodedBundle, Utilities.convertToByteArray(fis), metadataResponse, promise);
            } catch (Exception e) {
                sendFailure(promise, "Unable to parse saved certificate.", FailureType.CERT_LOADING);
            }
        }
    }

    private void loadExistingBundle(final GetMetadataResponse metadataResponse, final Promise promise) {
        Utilities.printLog("The bundle is already downloaded, hence using it.");

        // Fast path: the bundle is already fully built, so only the load fields and version code
        // change, and no success event is recorded.
        if (sessionSharedPrefs.isBundleConstructionComplete()) {
            sessionSharedPrefs.setLoadBundleId(metadataResponse.getBundleId());
            sessionSharedPrefs.setLoadBuildVersion(metadataResponse.getBuildVersion());
            sessionSharedPrefs.setBundleVersionCode(metadataResponse.getBundleVersion());
            loadDownloadedBundle(metadataResponse);
            promise.resolve("There is no bundle update. Using existing bundle");
        } else if (!sessionSharedPrefs.getPermanentlyFailedBundleId().equalsIgnoreCase(sessionSharedPrefs.getCurrentBundleId())) {
            final int bundleVersionCode = sessionSharedPrefs.getBundleVersionCode();
            new BundleConstructor(metadataResponse, filesDirPath, new UpdateCompletionHandler() {
                @Override
                public void handleCompletion(String errorMessage, String type) {
                    if (type != null) {
                        // Marking the id means the next check for it reaches the plain reject
                        // below instead of trying to rebuild again.
                        sessionSharedPrefs.setPermanentlyFailedBundleId(sessionSharedPrefs.getCurrentBundleId());
                        sendFailure(promise, errorMessage, FailureType.PERMANENT_BUNDLE_SAVE_FAILURE);
                    } else {
                        loadBundleAndRecordSuccess(metadataResponse, bundleVersionCode, promise);
                    }
                }
            }).execute();
        } else {
            // Rejected directly, not through sendFailure, so retries are not incremented and no
            // failure metric is sent.
            promise.reject("Error", "The bundle failed permanently and is not rebuilt.");
        }
    }

    private void createEvent(int bundleVersionCode) {
        // Elapsed time is measured from startTime of the latest metadata request.
        metricsConnector.onRecordEvent(MetricsEventCreator.getUpdateSuccessfulEvent(bundleVersionCode, context, System.currentTimeMillis() - startTime));
        sessionSharedPrefs.resetNoOfRetries();
        sessionSharedPrefs.setPreviousFailedBundleId("");
    }

    /**
     * Rejects first, then increments the retry count, then records a failure event with the
     * elapsed time.
     */
    private void sendFailure(Promise promise, String message, String type, int statusCode) {
        promise.reject("Error", message);
        sessionSharedPrefs.incrementNoOfRetries();
        metricsConnector.onRecordEvent(MetricsEventCreator.getUpdateFailureEvent(context, message, type, statusCode, System.currentTimeMillis() - startTime));
    }

    private void sendFailure(Promise promise, String message, String type) {
        // Status code 0 is used for failures that have no HTTP status, such as IO or verification
        // errors.
        sendFailure(promise, message, type, 0);
    }

    /**
     * Set the properties of the ReactInstanceManager to use the downloaded bundle that is loaded from file.
     *
     * @param reactInstanceManager ReactInstanceManager instance
     */
    private void setBundle(ReactInstanceManager reactInstanceManager) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        //Get JS bundle file path
        String JSBundlePath = AmazonBundleStore.getJSBundleFile();
        // With an empty path the loader field is left alone, so a recreate reloads the source
        // already set.
        if (!TextUtils.isEmpty(JSBundlePath)) {
            //create bundle loader to load bundle from file system
            Object bundleLoader;
            Class<?> JSBundleLoaderClass = null;
            // Probes for the loader by name; any Throwable, including a missing class, leaves the
            // variable null and selects the direct API below.
            try {
                JSBundleLoaderClass = Class.forName("com.facebook.react.cxxbridge.JSBundleLoader");
            } catch (Throwable t) {
                // older React Native versions keep the loader in the cxxbridge package
            }

            if (JSBundleLoaderClass != null) {
                // Paths carrying the assets prefix go to the asset loader and all others to the
                // file loader, in both branches.
                if (!JSBundlePath.startsWith(BundleConstants.ASSETS_PREFIX)) {
                    bundleLoader = JSBundleLoaderClass.getDeclaredMethod("createFileLoader", String.class).invoke(JSBundleLoaderClass, JSBundlePath);
                } else {
                    bundleLoader = JSBundleLoaderClass.getDeclaredMethod("createAssetLoader", Context.class, String.class).invoke(JSBundleLoaderClass, context, JSBundlePath);
                }
            } else {
                if (!JSBundlePath.startsWith(BundleConstants.ASSETS_PREFIX)) {
                    bundleLoader = JSBundleLoader.createFileLoader(JSBundlePath);
                } else {
                    bundleLoader = JSBundleLoader.createAssetLoader(context, JSBundlePath, false);
                }
            }

            //Setting a field of the ReactInstanceManager using reflection to change the source of the bundle for RN
            Field bundleLoaderField = reactInstanceManager.getClass().getDeclaredField("mBundleLoader");
            // The field is private; if it does not exist, NoSuchFieldException propagates and
            // loadBundle falls back to recreating the activity.
            bundleLoaderField.setAccessible(true);
            bundleLoaderField.set(reactInstanceManager, bundleLoader);
        }
    }

    /**
     * Loads the bundle now or defers it, depending on the load bundle frequency and whether the update is mandatory.
     */
    private void loadDownloadedBundle(GetMetadataResponse metadataResponse) {
        // Set first so the ON_APP_RESUME case keeps it true for a later load; IMMEDIATE or a
        // mandatory update loads now, so MANUAL plus mandatory loads without a broadcast.
        sessionSharedPrefs.setShouldLoadBundle(true);
        if (sessionSharedPrefs.getLoadBundleFrequency() == LoadBundleFrequency.IMMEDIATE || metadataResponse.isMandatory()) {
            loadBundle();
        } else if (sessionSharedPrefs.getLoadBundleFrequency() == LoadBundleFrequency.MANUAL) {
            Bundle bundle = new Bundle();
            bundle.putInt(IntentStrings.ABS_BUNDLE_VERSION, metadataResponse.getBundleVersion());
            bundle.putBoolean(IntentStrings.ABS_MANDATORY, metadataResponse.isMandatory());
            bundle.putString(IntentStrings.ABS_BUILD_VERSION, metadataResponse.getBuildVersion());
            // Under MANUAL the host app receives version code, mandatory flag and build version
            // and decides when to reload.
            Utilities.sendLocalBroadcast(context, IntentStrings.ABS_BUNDLE_UPDATED, bundle);
        } else if (sessionSharedPrefs.getLoadBundleFrequency() != LoadBundleFrequency.ON_APP_RESUME) {
            // Any frequency other than the three handled above leaves the bundle unloaded and
            // clears the flag.
            sessionSharedPrefs.setShouldLoadBundle(false);
        }
    }

    public String getCurrentlyLoadedBuildVersion() {
        return currentlyLoadedBuildVersion;
    }

    public void loadBundle() {
        try {
            final ReactInstanceManager reactInstanceManager = AmazonBundleStore.getReactInstanceManager();
            if (reactInstanceManager != null) {
                // The loader is swapped on the calling thread; only the recreate is posted to the
                // main thread.
                setBundle(reactInstanceManager);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Utilities.printLog("recreate triggered");
                            // Only after a successful recreate are the loaded build version
                            // recorded and the pending flag cleared.
                            reactInstanceManager.recreateReactContextInBackground();
                            updateCurrentlyLoadedBuildVersion();
                            sessionSharedPrefs.setShouldLoadBundle(false);
                        } catch (Throwable t1) {
                            try {
                                // If the direct call throws, the same method is invoked by
                                // reflection; if that also fails, the first error is logged and
                                // the activity is recreated.
                                reactInstanceManager.getClass().getMethod("recreateReactContextInBackground").invoke(reactInstanceManager);
                                updateCurrentlyLoadedBuildVersion();
                                sessionSharedPrefs.setShouldLoadBundle(false);
                            } catch (Throwable t2) {
                                Utilities.printError("[ABS Exception] Error while loading bundle using ReactInstanceManager", t1);
                                loadBundleLegacy();
                            }
                        }
                    }
                });
            } else {
                // Without a ReactInstanceManager the only way to reload is recreating the
                // activity.
                loadBundleLegacy();
            }
        } catch (Throwable t) {
            // Catches reflection failures from setBundle, so a failed loader swap still leads to
            // the legacy reload.
            Utilities.printError("[ABS Exception] Error during bundle loading", t);
            loadBundleLegacy();
        }
    }

    private void setRollbackMetadata() {
        // The previous stable bundle becomes both the load and the current bundle.
        sessionSharedPrefs.setLoadBundleId(sessionSharedPrefs.getPreviousStableBundleId());
        sessionSharedPrefs.setLoadBuildVersion(sessionSharedPrefs.getPreviousStableBuildVersion());
        sessionSharedPrefs.setCurrentBundleId(sessionSharedPrefs.getPreviousStableBundleId());
        sessionSharedPrefs.setCurrentBuildVersion(sessionSharedPrefs.getPreviousStableBuildVersion());
        sessionSharedPrefs.setBundleVersionCode(sessionSharedPrefs.getPreviousStableBundleVersionCode());
        // The stable slots are reset to the default id, offline version and code -1, so a second
        // rollback in a row lands on the default bundle.
        sessionSharedPrefs.setPreviousStableBundleId(BundleConstants.DEFAULT_BUNDLE_ID);
        sessionSharedPrefs.setPreviousStableBuildVersion(BundleConstants.OFFLINE_BUILD_VERSION);
        sessionSharedPrefs.setPreviousStableBundleVersionCode(-1);
    }

    /**
     * The method will be used to set the {@link AmazonBundleStoreModule}
     *
     * @param amazonBundleStoreModule the instance of amazon bundle store module
     */
    public void setAmazonBundleStoreModule(AmazonBundleStoreModule amazonBundleStoreModule) {
        // Needed by loadBundleLegacy, which gets the current activity from this module.
        this.amazonBundleStoreModule = amazonBundleStoreModule;
    }

    public void checkForUpdates() {
        // Lets native code run a check without a JavaScript caller; only resolve and the
        // two-argument reject log, which are the forms this class uses.
        checkForUpdates(new Promise() {
            @Override
            public void resolve(Object value) {
                Utilities.printLog("resolve = " + value);
            }

            @Override
            public void reject(String code) {

            }

            @Override
            public void reject(String code, String message) {
                Utilities.printLog("reject = " + message);
            }

            @Override
            public void reject(String code, Throwable e) {
            }

            @Override
            public void reject(String code, String message, Throwable e) {

            }

            @Override
            public void reject(Throwable reason) {

            }
        });
    }

    public void setCurrentlyLoadedBuildVersionToDefault() {
        // Marks that the offline build, not a downloaded bundle, is running.
        currentlyLoadedBuildVersion = BundleConstants.OFFLINE_BUILD_VERSION;
    }

    public void updateCurrentlyLoadedBuildVersion() {
        // Copies the load build version, so it should run only after the matching bundle has been
        // handed to React Native.
        currentlyLoadedBuildVersion = SessionSharedPrefs.getInstance().getLoadBuildVersion();

    }
    private void loadBundleLegacy() {
        try {
            Utilities.printLog("Trying to load bundle with legacy loader");
            // If the module was never set this throws, and the catch below only logs it.
            final Activity currentActivity = amazonBundleStoreModule.getActivity();
            // With no activity nothing is reloaded and shouldLoadBundle keeps its value.
            if (currentActivity == null) {
                return;
            }
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Recreating the activity rebuilds the React view; unlike the manager path,
                    // this does not clear shouldLoadBundle.
                    currentActivity.recreate();
                    updateCurrentlyLoadedBuildVersion();
                }
            });
        } catch (Throwable t2) {
            Utilities.printError("[ABS Exception] Error while loading bundle using legacy loader.", t2);
        }
    }
}
