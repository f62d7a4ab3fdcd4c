/*
 * Tests AmazonBundleStore's static entry points. These cover how repeated init calls with
 * different app versions keep or reset stored bundle state, and how init takes the React instance
 * manager from a ReactApplication. They also cover argument checks, the choice between downloaded
 * and built-in bundle and asset files, and debug logging. All state lives in the
 * SessionSharedPrefs singleton that TestSupport.init fills, so the order of init calls and pref
 * writes inside a test matters.
 */
package com.amazon.amazonbundlestoreandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.app.Application;

import com.amazon.amazonbundlestoreandroid.util.SessionSharedPrefs;
import com.amazon.amazonbundlestoreandroid.util.Utilities;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AmazonBundleStoreTest {

    @Test
    public void newAppVersionResetsLoadAndStableBundles() {
        TestSupport.init("1.0.0");
        SessionSharedPrefs prefs = SessionSharedPrefs.getInstance();
        prefs.setLoadBundleId("b1");
        prefs.setLoadBuildVersion("build-1");
        prefs.setPreviousStableBundleId("b0");
        String deviceId = prefs.getDeviceId();
        // 36 characters matches a hyphenated UUID string. The value is kept to check that later
        // inits leave it alone.
        assertEquals(36, deviceId.length());

        TestSupport.init("1.0.0.42");
        assertEquals("1.0.0", SessionSharedPrefs.getInstance().getAppVersion());
        assertEquals("b1", SessionSharedPrefs.getInstance().getLoadBundleId());
        assertEquals("b0", SessionSharedPrefs.getInstance().getPreviousStableBundleId());
        assertEquals(deviceId, SessionSharedPrefs.getInstance().getDeviceId());

        // A different version resets the load and previous-stable bundles to DefaultBundle with
        // "Offline Bundle" and version code -1. App id and environment key come from this init.
        TestSupport.init("1.1.0");
        prefs = SessionSharedPrefs.getInstance();
        assertEquals("DefaultBundle", prefs.getLoadBundleId());
        assertEquals("Offline Bundle", prefs.getLoadBuildVersion());
        assertEquals("DefaultBundle", prefs.getPreviousStableBundleId());
        assertEquals("Offline Bundle", prefs.getPreviousStableBuildVersion());
        assertEquals(-1, prefs.getPreviousStableBundleVersionCode());
        assertEquals(TestSupport.APP_ID, prefs.getApplicationId());
        assertEquals(TestSupport.ENV_KEY, prefs.getEnvironmentKey());
    }

    /**
     * Application for the next test. Its mocked ReactNativeHost lets init reach an instance
     * manager.
     */
    public static class HostApp extends Application implements ReactApplication {
        final ReactNativeHost host = mock(ReactNativeHost.class);

        @Override
        public ReactNativeHost getReactNativeHost() {
            return host;
        }
    }

    @Test
    @Config(application = HostApp.class)
    public void initTakesReactInstanceManagerFromReactApplication() {
        ReactInstanceManager manager = mock(ReactInstanceManager.class);
        // Stubbed before init, since init is where the manager is taken from the host.
        when(((HostApp) RuntimeEnvironment.getApplication()).host.getReactInstanceManager()).thenReturn(manager);
        TestSupport.init("1.0.0");
        assertSame(manager, AmazonBundleStore.getReactInstanceManager());
    }

    @Test
    public void initRejectsNullApplicationAndNonSemverVersion() {
        // A null Application gives IllegalArgumentException. A version that is not semantic, such
        // as "v1", throws too, but the test does not pin the exception type.
        assertThrows(IllegalArgumentException.class,
                () -> AmazonBundleStore.init(null, "env", "app", "1.0.0"));
        assertThrows(Exception.class, () -> TestSupport.init("v1"));
    }

    @Test
    public void bundleFileIsDownloadedBundleElseDefaultAssetElseNull() throws Exception {
        Application app = TestSupport.init("1.0.0");
        SessionSharedPrefs prefs = SessionSharedPrefs.getInstance();
        // With no downloaded bundle, the file is the built-in asset path and the version is
        // "Offline Bundle". No downloaded asset exists, so getDownloadedAssetFile gives null.
        assertEquals("assets://index.android.bundle", AmazonBundleStore.getJSBundleFile());
        assertEquals("Offline Bundle", AmazonBundleStore.getBuildVersion());
        assertNull(AmazonBundleStore.getDownloadedAssetFile("logo.png"));

        // A downloaded bundle is the folder JSCode/<bundleId> under the app's files dir, holding
        // index.android.bundle next to its assets.
        File bundleDir = new File(app.getFilesDir(), "JSCode/b1");
        assertTrue(bundleDir.mkdirs());
        assertTrue(new File(bundleDir, "index.android.bundle").createNewFile());
        assertTrue(new File(bundleDir, "logo.png").createNewFile());
        prefs.setLoadBundleId("b1");
        prefs.setLoadBuildVersion("build-1");
        // Once the load id is b1, absolute paths inside that folder are returned; a file not
        // present there gives null.
        assertEquals(new File(bundleDir, "index.android.bundle").getAbsolutePath(), AmazonBundleStore.getJSBundleFile());
        assertEquals("build-1", AmazonBundleStore.getBuildVersion());
        assertEquals(new File(bundleDir, "logo.png").getAbsolutePath(), AmazonBundleStore.getDownloadedAssetFile("logo.png"));
        assertNull(AmazonBundleStore.getDownloadedAssetFile("missing.png"));

        // With the default bundle but a default file name other than index.android.bundle, the
        // result is null rather than an asset path.
        prefs.setLoadBundleId("DefaultBundle");
        prefs.setDefaultBundleFileName("other.bundle");
        assertNull(AmazonBundleStore.getJSBundleFile());
    }

    @Test
    public void buildVersionThrowsBeforeBundleFileIsAsked() {
        TestSupport.init("1.0.0");
        // Without an earlier getJSBundleFile call this throws, whereas the module turns the same
        // state into a rejected promise.
        assertThrows(Exception.class, AmazonBundleStore::getBuildVersion);
    }

    @Test
    public void debugLoggingOnlyWhileOn() {
        // With the singleton cleared, runInDebug throws, so it needs init to have run first.
        SessionSharedPrefs.sessionSharedPrefs = null;
        assertThrows(Exception.class, () -> AmazonBundleStore.runInDebug(true));

        TestSupport.init("1.0.0");
        // Cleared so only lines logged from here on are counted. printLog writes under the
        // AmazonBundleStore tag only after runInDebug(true).
        ShadowLog.clear();
        Utilities.printLog("hidden");
        AmazonBundleStore.runInDebug(true);
        Utilities.printLog("shown");
        assertEquals(1, ShadowLog.getLogsForTag("AmazonBundleStore").size());
        assertEquals("shown", ShadowLog.getLogsForTag("AmazonBundleStore").get(0).msg);
    }
}
