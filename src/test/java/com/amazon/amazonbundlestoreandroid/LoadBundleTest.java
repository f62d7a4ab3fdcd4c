/*
 * Tests how a sync applies a newer bundle depending on the load-bundle frequency: an immediate
 * reload through the instance manager, recreating the Activity, a local broadcast, or waiting for
 * a later resume or start. It also tests the lifecycle hooks that check for updates on the first
 * Activity and on return from background. Prefs say b1 version 4 is fully built while the server
 * publishes version 5. Each sync resolves with the no-update message, yet build-5 becomes the
 * version to load.
 */
package com.amazon.amazonbundlestoreandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazon.amazonbundlestoreandroid.ABSNativeModules.AmazonBundleStoreModule;
import com.amazon.amazonbundlestoreandroid.Constants.LoadBundleFrequency;
import com.amazon.amazonbundlestoreandroid.Constants.UpdateFrequency;
import com.amazon.amazonbundlestoreandroid.util.SessionSharedPrefs;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import bundlestore.BundleStoreServer;

/**
 * The built bundle b1 (version 5) is on disk, the one to load is still the default bundle; the
 * React instance manager, which can't be built on the JVM, is the only host part mocked.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadBundleTest {
    private BundleStoreServer server;
    private Application app;
    private SessionSharedPrefs prefs;
    private ReactApplicationContext reactContext;
    private AmazonBundleStoreModule module;
    private BundleStoreServer.Release release;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        app = TestSupport.init("1.0.0");
        prefs = SessionSharedPrefs.getInstance();
        reactContext = new ReactApplicationContext(app);
        module = new AmazonBundleStoreModule(reactContext);
        File bundle = new File(app.getFilesDir(), "JSCode/b1/index.android.bundle");
        // Because of &&, the file is created only if mkdirs made the folder.
        assertTrue(bundle.getParentFile().mkdirs() && bundle.createNewFile());
        prefs.setCurrentBundleId("b1");
        // Version code 4 and the completion flag mark b1 as fully built, one behind the release
        // version 5 published next.
        prefs.setBundleVersionCode(4);
        prefs.setBundleConstructionComplete(true);
        release = new BundleStoreServer.Release();
        release.bundleId = "b1";
        release.bundleVersion = 5;
        release.buildVersion = "build-5";
        server.publish(TestSupport.APP_ID, TestSupport.ENV_KEY, release);
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    /**
     * The frequency is stored before syncing because it decides how sync applies the new version.
     * The helper waits on the promise and checks its message.
     */
    private void sync(LoadBundleFrequency frequency) throws InterruptedException {
        prefs.setLoadBundleFrequency(frequency.getValue());
        TestSupport.RecordingPromise promise = new TestSupport.RecordingPromise();
        module.sync(promise);
        assertEquals("There is no bundle update. Using existing bundle", promise.await());
    }

    /**
     * Registers a mock as the library's manager, so load paths that use it take this route.
     */
    private ReactInstanceManager reactInstanceManager() {
        ReactInstanceManager manager = mock(ReactInstanceManager.class);
        AmazonBundleStore.setReactInstanceManager(manager);
        return manager;
    }

    @Test
    public void immediateLoadSwapsBundleLoaderAndRecreatesReactContext() throws Exception {
        ReactInstanceManager manager = reactInstanceManager();
        sync(LoadBundleFrequency.IMMEDIATE);
        verify(manager).recreateReactContextInBackground();
        // The private field is read by reflection to confirm that a JSBundleLoader was written
        // into the mock.
        Field loader = ReactInstanceManager.class.getDeclaredField("mBundleLoader");
        loader.setAccessible(true);
        assertTrue(loader.get(manager) instanceof JSBundleLoader);
        assertEquals("build-5", AmazonBundleStore.getBuildVersion());
        // After an immediate load nothing is left pending.
        assertFalse(prefs.shouldLoadBundle());
    }

    @Test
    public void mandatoryUpdateWithoutInstanceManagerRecreatesCurrentActivity() throws Exception {
        // MANUAL update frequency keeps the Activity's startup check from running, so only the
        // explicit sync acts.
        prefs.setUpdateFrequency(UpdateFrequency.MANUAL.getValue());
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        reactContext.onHostResume(activity);
        // A mandatory release with no instance manager set makes the current Activity be
        // recreated, so the controller then holds a new instance.
        release.isMandatory = true;
        sync(LoadBundleFrequency.ON_APP_START);
        assertNotSame(activity, controller.get());
        assertEquals("build-5", AmazonBundleStore.getBuildVersion());
    }

    @Test
    public void manualLoadBroadcastsTheNewVersion() throws Exception {
        Intent[] received = new Intent[1];
        // Registered before sync, since the broadcast is sent during it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = intent;
            }
        }, new IntentFilter("ABS_BUNDLE_UPDATED"));
        sync(LoadBundleFrequency.MANUAL);
        // The default of true for absMandatory proves that the false value came from the intent.
        assertEquals(5, received[0].getIntExtra("absBundleVersion", 0));
        assertFalse(received[0].getBooleanExtra("absMandatory", true));
        assertEquals("build-5", received[0].getStringExtra("absBuildVersion"));
        // With MANUAL frequency the bundle stays pending for the host to load.
        assertTrue(prefs.shouldLoadBundle());
    }

    @Test
    public void appResumeKeepsPendingLoadAndAppStartLeavesItToNextStart() throws Exception {
        ReactInstanceManager manager = reactInstanceManager();
        // ON_APP_RESUME leaves the load pending for a later resume.
        sync(LoadBundleFrequency.ON_APP_RESUME);
        assertTrue(prefs.shouldLoadBundle());

        // Version code and load id are put back to their setUp values so the next sync sees
        // version 5 as new again.
        prefs.setBundleVersionCode(4);
        prefs.setLoadBundleId("DefaultBundle");
        sync(LoadBundleFrequency.ON_APP_START);
        // ON_APP_START clears the pending flag without recreating the context, yet getJSBundleFile
        // already returns b1's file.
        assertFalse(prefs.shouldLoadBundle());
        verify(manager, never()).recreateReactContextInBackground();
        assertEquals(new File(app.getFilesDir(), "JSCode/b1/index.android.bundle").getAbsolutePath(),
                AmazonBundleStore.getJSBundleFile());
    }

    @Test
    public void firstActivityChecksForUpdatesAndClearsPendingLoad() throws Exception {
        // A release with no fields set is published for this check.
        server.publish(TestSupport.APP_ID, TestSupport.ENV_KEY, new BundleStoreServer.Release());
        prefs.setShouldLoadBundle(true);
        // setup runs create, start and resume. The first Activity's check clears isFirstRequest
        // and the pending load.
        Robolectric.buildActivity(Activity.class).setup();
        TestSupport.settle(new CountDownLatch(0));
        assertFalse(prefs.isFirstRequest());
        assertFalse(prefs.shouldLoadBundle());
    }

    @Test
    public void manualUpdateFrequencySkipsTheStartupCheck() throws Exception {
        prefs.setUpdateFrequency(UpdateFrequency.MANUAL.getValue());
        Robolectric.buildActivity(Activity.class).setup();
        TestSupport.settle(new CountDownLatch(0));
        // isFirstRequest stays true because no startup check ran.
        assertTrue(prefs.isFirstRequest());
    }

    @Test
    public void onlyResumeFromBackgroundChecksAndLoadsPendingBundle() throws Exception {
        server.publish(TestSupport.APP_ID, TestSupport.ENV_KEY, new BundleStoreServer.Release());
        ReactInstanceManager manager = reactInstanceManager();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        TestSupport.settle(new CountDownLatch(0));
        // Both flags are set again after the first Activity's check, to see whether a later resume
        // acts on them.
        prefs.setFirstRequest(true);
        prefs.setShouldLoadBundle(true);

        // A pause and resume without leaving the foreground leaves both flags and the manager
        // untouched.
        controller.pause().resume();
        TestSupport.settle(new CountDownLatch(0));
        assertTrue(prefs.isFirstRequest());
        verify(manager, never()).recreateReactContextInBackground();

        // TRIM_MEMORY_UI_HIDDEN signals that the UI is no longer visible. The next resume then
        // runs the check and loads the pending bundle through the manager.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        controller.pause().resume();
        TestSupport.settle(new CountDownLatch(0));
        assertFalse(prefs.isFirstRequest());
        verify(manager).recreateReactContextInBackground();
    }
}
