/*
 * Decides when to check for and load updated bundles, based on activity lifecycle and memory-trim
 * callbacks. The first onActivityCreated runs an update check unless the frequency is MANUAL.
 * onTrimMemory with TRIM_MEMORY_UI_HIDDEN marks the app as backgrounded. The next
 * onActivityResumed then checks for updates or loads a bundle, depending on the configured
 * frequencies. The background and activityName fields carry state between these callbacks.
 */
package com.amazon.amazonbundlestoreandroid;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.amazon.amazonbundlestoreandroid.Constants.LoadBundleFrequency;
import com.amazon.amazonbundlestoreandroid.Constants.UpdateFrequency;
import com.amazon.amazonbundlestoreandroid.util.SessionSharedPrefs;
import com.amazon.amazonbundlestoreandroid.util.Utilities;

public class AbsActivityLifeCycleCallback implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
  public final AmazonBundleStoreUpdateManager updateManager;
  public final SessionSharedPrefs sessionSharedPrefs;
  /**
   * Set true only by onTrimMemory at TRIM_MEMORY_UI_HIDDEN and cleared at the end of every
   * onActivityResumed, so it marks a resume that follows hiding the UI.
   */
  public boolean background;
  /**
   * Stays null until the first activity is created, and that null is what marks the first-activity
   * branch in onActivityCreated.
   */
  public String activityName;

  public AbsActivityLifeCycleCallback(Context appContext) {
    updateManager = AmazonBundleStoreUpdateManager.getInstance(appContext);
    sessionSharedPrefs = SessionSharedPrefs.getInstance();
    background = false;
    activityName = null;
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    // First activity of the app's life cycle
    if (activityName == null) {
      if (sessionSharedPrefs.getUpdateFrequency() != UpdateFrequency.MANUAL) {
        updateManager.checkForUpdates();
      }
      // Resumes load a bundle only while shouldLoadBundle is true, so clearing it here blocks
      // resume loads until it is set again.
      sessionSharedPrefs.setShouldLoadBundle(false);
    }
    // Set on every creation, so activities created later in the same process skip the
    // first-activity branch.
    activityName = activity.getComponentName().getClassName();
  }

  @Override
  public void onActivityStarted(Activity activity) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
    activityName = activity.getComponentName().getClassName();
    // A plain first resume has background false, so it does not repeat the check already made in
    // onActivityCreated.
    if (background && (sessionSharedPrefs.getUpdateFrequency() == UpdateFrequency
        .APP_RESUME)) {
      updateManager.checkForUpdates();
    }

    if (background && sessionSharedPrefs.getLoadBundleFrequency() == LoadBundleFrequency.ON_APP_RESUME && sessionSharedPrefs.shouldLoadBundle()) {
      Utilities.printLog("load bundle getting called");
      updateManager.loadBundle();
    }
    // Cleared after both checks, so each return from the background triggers at most one check and
    // one load.
    background = false;
  }

  @Override
  public void onActivityPaused(Activity activity) {

  }

  @Override
  public void onActivityStopped(Activity activity) {

  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

  }

  @Override
  public void onActivityDestroyed(Activity activity) {

  }

  @Override
  public void onTrimMemory(int level) {
    // Other trim levels leave the flag as it is.
    if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
      background = true;
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {

  }

  @Override
  public void onLowMemory() {

  }
}
