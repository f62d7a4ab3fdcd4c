/*
 * Static entry point for the bundle store. init stores the application context, seeds the session
 * preferences, resets the bundle selection when the app version changes, picks up the React
 * instance manager and registers the lifecycle callback. getJSBundleFile resolves the bundle to
 * hand to React: either a downloaded file stored under the files directory by load bundle id, or
 * the default file in the assets root. It also records the loaded build version with the update
 * manager, and getBuildVersion later reads that version back. The other methods rely on init
 * having run, and several turn any failure into an exception that asks the caller to call init.
 */
package com.amazon.amazonbundlestoreandroid;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.amazon.amazonbundlestoreandroid.Constants.Constants.BundleConstants;
import com.amazon.amazonbundlestoreandroid.util.FileUtils;
import com.amazon.amazonbundlestoreandroid.util.LogTags;
import com.amazon.amazonbundlestoreandroid.util.SessionSharedPrefs;
import com.amazon.amazonbundlestoreandroid.util.Utilities;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import lombok.SneakyThrows;

public class AmazonBundleStore {
  /**
   * Null until init, so methods that dereference it before init throw; several catch this and
   * report it.
   */
  public static volatile Context applicationContext;
  /**
   * Only ever replaced by a non-null value through setReactInstanceManager.
   */
  public static volatile ReactInstanceManager mReactInstanceManager;

  /**
   * Returns the path of the JS bundle to load: the downloaded bundle when one is selected,
   * otherwise the default bundle from the assets.
   *
   * @return the filepath of the bundle, or null if none is found
   */
  public static String getJSBundleFile() {
    try {
      String filePath = null;
      // The constant goes first so a null bundle id does not throw here. The id compares
      // case-insensitively against "DefaultBundle".
      if (!BundleConstants.DEFAULT_BUNDLE_ID.equalsIgnoreCase
          (SessionSharedPrefs.getInstance().getLoadBundleId())) {
        // The path is filesDir / ABS_STORED_JS_FOLDER / load bundle id / ABS_STORED_JS_FILENAME,
        // so each downloaded bundle sits in its own folder named by its id.
        File file = new File(FileUtils.joinPaths(applicationContext.getFilesDir()
            .getAbsolutePath(), BundleConstants.ABS_STORED_JS_FOLDER, SessionSharedPrefs
            .getInstance().getLoadBundleId(), BundleConstants.ABS_STORED_JS_FILENAME));
        // When the file is missing, filePath stays null and the method returns null without
        // falling back to the default asset bundle.
        if (file.exists()) {
          filePath = file.getAbsolutePath();
          AmazonBundleStoreUpdateManager amazonBundleStoreUpdateManager =
              AmazonBundleStoreUpdateManager.getInstance(applicationContext);
          amazonBundleStoreUpdateManager.updateCurrentlyLoadedBuildVersion();
        }
      } else {
        String defaultBundleFileName = SessionSharedPrefs.getInstance().getDefaultBundleFileName();
        // Lists only the assets root, so the default bundle file must sit there; indexOf below
        // needs an exact, case-sensitive name match.
        String[] files = applicationContext.getAssets().list("");
        if (files != null) {
          List<String> filesList = Arrays.asList(files);
          int index = filesList.indexOf(defaultBundleFileName);
          if (index >= 0) {
            // Returns the assets prefix plus the file name rather than an absolute file path,
            // because assets are not files on disk.
            filePath = BundleConstants.ASSETS_PREFIX + defaultBundleFileName;
            AmazonBundleStoreUpdateManager.getInstance(applicationContext)
                .setCurrentlyLoadedBuildVersionToDefault();
          }
        } else {
          Utilities.printError("[ABS Exception]" + " No assets present so " +
                  "unable to get the JSBundle file path from assets",
              new Exception("[ABS Exception]" + " No assets present so " +
                  "unable to get the JSBundle file path from assets"));
        }
      }
      return filePath;
    } catch (Exception exception) {
      // Any exception, including the one thrown when init has not set applicationContext, is
      // logged here and turned into a null result.
      Utilities.printError("[ABS Exception]" + " Unable to get JSBundle File " +
          "path. " +
          "Please call AmazonBundleStore.init() first to initialize Amazon Bundle Store.",
          exception);
      return null;
    }
  }

  /**
   * This can be used to get path to any downloaded Asset. This should be called only after a
   * bundle has been downloaded.
   *
   * @param assetName the asset name for which the downloaded file path is needed
   * @return the public path of the downloaded asset
   */
  public static String getDownloadedAssetFile(String assetName) {
    try {
      // When the default bundle is selected, this returns null, since only downloaded bundles have
      // folders under the files directory.
      if (!BundleConstants.DEFAULT_BUNDLE_ID.equalsIgnoreCase(SessionSharedPrefs
          .getInstance().getLoadBundleId())) {
        File file = new File(FileUtils.joinPaths(applicationContext.getFilesDir()
            .getAbsolutePath(), BundleConstants.ABS_STORED_JS_FOLDER,
            SessionSharedPrefs.getInstance().getLoadBundleId(), assetName));
        if (file.exists()) {
          return file.getAbsolutePath();
        }
      }
      return null;
    } catch (Exception exception) {
      Utilities.printError("[ABS Exception]" + " Unable to get downloaded " +
              "Asset " +
          "File path. Please call AmazonBundleStore.init() first to initialize Amazon Bundle " +
          "Store.",
          exception);
      return null;
    }
  }

  /**
   * Returns the build version of the currently loaded bundle. getJSBundleFile() must have been
   * called before.
   *
   * @return the currently loaded build version
   */
  @SneakyThrows
  public static String getBuildVersion() {
    // Reads the version recorded by the update manager, which getJSBundleFile sets on each
    // successful branch.
    String version = AmazonBundleStoreUpdateManager.getInstance(applicationContext).getCurrentlyLoadedBuildVersion();
    if (version == null) {
      // The exception is checked, but @SneakyThrows lets it escape without a throws clause.
      throw new Exception("Please ensure that " +
          "AmazonBundleStore.getJSBundleFile() has been called to set the build version before it is first queried.");
    }

    return version;
  }

  public static void init(Application application, String environmentKey, String applicationId) {
    init(application, environmentKey, applicationId, false, null);
  }

  public static void init(Application application, String environmentKey, String applicationId,
                          String applicationVersionName) {
    init(application, environmentKey, applicationId, false, applicationVersionName);
  }

  public static void init(Application application, String environmentKey, String applicationId, boolean usingDCM) {
    init(application, environmentKey, applicationId, usingDCM, null);
  }

  public static void init(Application application, String environmentKey, String applicationId, boolean usingDCM,
      String applicationVersionName) {
    init(application, environmentKey, applicationId, usingDCM, applicationVersionName, null);
  }

  /**
   * Every shorter init overload ends here, passing false for usingDCM and null for any argument it
   * omits.
   */
  public static void init(Application application, String environmentKey, String applicationId, boolean usingDCM,
                          String applicationVersionName, String defaultBundleFileName) {
    if (application == null) {
      throw new IllegalArgumentException("Non-null context required.");
    }
    // Must be set before setApplicationVersionName, which reads the package manager through this
    // context.
    applicationContext = application;
    // The preferences instance must exist before setDeviceId and the setters below use
    // getInstance.
    SessionSharedPrefs.setInstance(application);
    setDeviceId();
    SessionSharedPrefs.getInstance().setUsingDCM(usingDCM);
    SessionSharedPrefs.getInstance().setApplicationId(applicationId);

    SessionSharedPrefs.getInstance().setDefaultBundleFileName(defaultBundleFileName);

    // Runs on every init, so the version comparison inside it happens at each app start.
    setApplicationVersionName(applicationVersionName);
    SessionSharedPrefs.getInstance().setEnvironmentKey(environmentKey);

    // The React instance manager is taken from the application only when it is an instance of
    // ReactApplication. Otherwise setReactInstanceManager must be called.
    if (application instanceof ReactApplication) {
      setReactInstanceManager(((ReactApplication) application).getReactNativeHost().getReactInstanceManager());
    }

    // Each init call creates and registers a new callback, and every registered callback reacts to
    // lifecycle events independently.
    AbsActivityLifeCycleCallback callback = new AbsActivityLifeCycleCallback(application);
    application.registerActivityLifecycleCallbacks(callback);
    application.registerComponentCallbacks(callback);
  }

  @SneakyThrows
  public static void setApplicationVersionName(String applicationVersionName) {
    // A null or empty name falls back to the installed package's versionName, and a failing
    // package lookup escapes through @SneakyThrows.
    String version = TextUtils.isEmpty(applicationVersionName)
        ? applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName
        : applicationVersionName;
    version = Utilities.stripVersionName(version);
    // A new app version resets the loaded and stable bundles to the default bundle
    if (!version.equalsIgnoreCase(SessionSharedPrefs.getInstance().getAppVersion())) {
      SessionSharedPrefs.getInstance().setLoadBundleId(BundleConstants.DEFAULT_BUNDLE_ID);
      SessionSharedPrefs.getInstance().setLoadBuildVersion(BundleConstants.OFFLINE_BUILD_VERSION);
      SessionSharedPrefs.getInstance().setPreviousStableBundleId(BundleConstants.DEFAULT_BUNDLE_ID);
      SessionSharedPrefs.getInstance().setPreviousStableBuildVersion(BundleConstants.OFFLINE_BUILD_VERSION);
      // -1 goes with the default bundle id as the stable version code when no downloaded bundle is
      // stable.
      SessionSharedPrefs.getInstance().setPreviousStableBundleVersionCode(-1);
    }
    // Stored after the comparison, so the next start compares against this version and resets only
    // on a real change.
    SessionSharedPrefs.getInstance().setAppVersion(version);
    Utilities.printLog(LogTags.UPDATER, "the version of the application = " + version);
  }

  /**
   * @deprecated Please use {@link #setSegmentId(String)} instead.
   */
  @Deprecated
  public static void setEnvironmentKey(String environmentKey) throws Exception {
    try {
      // A null or empty key is ignored, keeping any earlier key; the catch drops the original
      // cause and reports only the init message.
      if (!TextUtils.isEmpty(environmentKey)) {
        SessionSharedPrefs.getInstance().setDynamicEnvironmentKey(environmentKey);
      }
    } catch (Exception exception) {
      throw new Exception("Please call " +
          "AmazonBundleStore.init() first to initialize Amazon Bundle Store.");
    }
  }

  public static void setSegmentId(String segmentId) throws Exception {
    try {
      if (!TextUtils.isEmpty(segmentId)) {
        // Writes to the same preference as the deprecated setEnvironmentKey, so whichever is
        // called last wins.
        SessionSharedPrefs.getInstance().setDynamicEnvironmentKey(segmentId);
      }
    } catch (Exception exception) {
      throw new Exception("Please call " +
          "AmazonBundleStore.init() first to initialize Amazon Bundle Store.");
    }
  }

  public static void sync() throws Exception {
    // Only the context is checked; the update manager is built from it on first use.
    if (applicationContext == null) {
      throw new Exception("Please call " +
          "AmazonBundleStore.init() first to initialize Amazon Bundle Store.");
    }
    AmazonBundleStoreUpdateManager.getInstance(applicationContext).checkForUpdates();
  }

  @SneakyThrows
  public static void runInDebug(boolean runInDebug) {
    // The rethrown checked exception escapes through @SneakyThrows, so callers see no throws
    // clause.
    try {
      SessionSharedPrefs.getInstance().setRunInDebug(runInDebug);
    } catch (Exception ex) {
      throw new Exception("Please call " +
          "AmazonBundleStore.init() first to initialize Amazon Bundle Store.");
    }
  }

  public static void setDeviceId() {
    // A random id is generated only when the stored id is empty, so it stays the same across
    // starts while the preferences keep it.
    if (SessionSharedPrefs.getInstance().getDeviceId().isEmpty()) {
      SessionSharedPrefs.getInstance().setDeviceId(UUID.randomUUID().toString());
    }
  }

  public static void setReactInstanceManager(ReactInstanceManager instanceManager) {
    Utilities.printLog("setReactInstanceManager = " + instanceManager);
    // A null argument is ignored, so an earlier manager stays in place.
    if (instanceManager != null) {
      AmazonBundleStore.mReactInstanceManager = instanceManager;
    }
  }

  public static ReactInstanceManager getReactInstanceManager() {
    // Returns null unless init received a ReactApplication or setReactInstanceManager was given a
    // non-null manager.
    return mReactInstanceManager;
  }
}
