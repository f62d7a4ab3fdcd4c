/*
 * Tests the module that the package creates after TestSupport.init sets the library up with app
 * version 1.0.0. It covers the module's name, its constants, validation and storage of frequency
 * codes, swapping and restoring segment and environment keys, and when getBuildVersion can answer.
 * Results are read back through the SessionSharedPrefs singleton. One RecordingPromise is reused
 * within each test, so each assertion checks the field the most recent call set.
 */
package com.amazon.amazonbundlestoreandroid.ABSNativeModules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.amazon.amazonbundlestoreandroid.AmazonBundleStore;
import com.amazon.amazonbundlestoreandroid.Constants.LoadBundleFrequency;
import com.amazon.amazonbundlestoreandroid.Constants.UpdateFrequency;
import com.amazon.amazonbundlestoreandroid.TestSupport;
import com.amazon.amazonbundlestoreandroid.TestSupport.RecordingPromise;
import com.amazon.amazonbundlestoreandroid.util.SessionSharedPrefs;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AmazonBundleStoreModuleTest {

    private AmazonBundleStoreModule module;
    private SessionSharedPrefs prefs;

    @Before
    public void setUp() {
        Application app = TestSupport.init("1.0.0");
        prefs = SessionSharedPrefs.getInstance();
        List<NativeModule> modules = new AmazonBundleStorePackage().createNativeModules(new ReactApplicationContext(app));
        // The package must yield exactly one module, so index 0 is the module under test.
        assertEquals(1, modules.size());
        module = (AmazonBundleStoreModule) modules.get(0);
    }

    @Test
    public void packageHandsReactNativeTheModule() {
        assertEquals("AmazonBundleStore", module.getName());
        RecordingPromise answer = new RecordingPromise();
        module.setUpdateFrequency(UpdateFrequency.MANUAL.getValue(), answer);
        assertEquals("Bundle Update frequency check is updated to MANUAL", answer.resolved);
    }

    @Test
    public void constantsHoldFrequencyCodesAndStoredVersionCode() {
        // Set before getConstants, so the map reports 7 as bundleVersionCode.
        prefs.setBundleVersionCode(7);
        Map<String, Object> constants = module.getConstants();
        assertEquals(7, constants.get("bundleVersionCode"));
        // Update codes run 0 to 2 and load codes 0 to 3, with IMMEDIATE as the extra load code.
        // JavaScript passes these same numbers back to the setters.
        assertEquals(0, constants.get("UpdateFrequencyAppStart"));
        assertEquals(1, constants.get("UpdateFrequencyAppResume"));
        assertEquals(2, constants.get("UpdateFrequencyManual"));
        assertEquals(0, constants.get("LoadBundleFrequencyOnAppStart"));
        assertEquals(1, constants.get("LoadBundleFrequencyOnAppResume"));
        assertEquals(2, constants.get("LoadBundleFrequencyManual"));
        assertEquals(3, constants.get("LoadBundleFrequencyImmediate"));
    }

    @Test
    public void frequenciesStoreKnownCodesAndRejectUnknownOnes() {
        RecordingPromise answer = new RecordingPromise();
        module.setUpdateFrequency(0, answer);
        assertEquals(UpdateFrequency.APP_START, prefs.getUpdateFrequency());
        // 9 is outside 0 to 2, so the promise is rejected and the stored APP_START is left as it
        // was.
        module.setUpdateFrequency(9, answer);
        assertEquals("The set update frequency is not valid", answer.rejected);
        assertEquals(UpdateFrequency.APP_START, prefs.getUpdateFrequency());

        module.setLoadBundleFrequency(3, answer);
        assertEquals("Loading of a Bundle is updated to IMMEDIATE", answer.resolved);
        assertEquals(LoadBundleFrequency.IMMEDIATE, prefs.getLoadBundleFrequency());
        // -1 is below the range and is rejected the same way; IMMEDIATE stays stored.
        module.setLoadBundleFrequency(-1, answer);
        assertEquals("The set value of bundle loading is not valid", answer.rejected);
        assertEquals(LoadBundleFrequency.IMMEDIATE, prefs.getLoadBundleFrequency());
    }

    @Test
    public void segmentIdReplacesKeyAndEmptyRestoresStoredOne() throws Exception {
        RecordingPromise answer = new RecordingPromise();
        module.setSegmentId("segment", answer);
        assertEquals("Amazon Bundle Store Environment Key updated to segment", answer.resolved);
        assertEquals("segment", prefs.getEnvironmentKey());
        // An empty segment id does not store an empty key. It restores the key given at init,
        // testEnv, and resolves with a message saying so.
        module.setSegmentId("", answer);
        assertEquals("Restoring environment key to testEnv since environment key provided is empty", answer.resolved);

        // The static setSegmentId stores the key too. An empty static setEnvironmentKey leaves
        // segment2 in place, while the module's setEnvironmentKey with null restores testEnv.
        AmazonBundleStore.setSegmentId("segment2");
        assertEquals("segment2", prefs.getEnvironmentKey());
        AmazonBundleStore.setEnvironmentKey("");
        assertEquals("segment2", prefs.getEnvironmentKey());
        module.setEnvironmentKey(null, answer);
        assertEquals("testEnv", prefs.getEnvironmentKey());
    }

    @Test
    public void buildVersionRejectsBeforeBundleFileAndResolvesAfter() {
        RecordingPromise answer = new RecordingPromise();
        // Before getJSBundleFile has run, no build version is known, so the promise is rejected
        // and resolved stays null.
        module.getBuildVersion(answer);
        assertEquals("Valid build version not set with ABS yet", answer.rejected);
        assertNull(answer.resolved);

        // Choosing the bundle file, here the built-in one, sets the build version to "Offline
        // Bundle".
        AmazonBundleStore.getJSBundleFile();
        module.getBuildVersion(answer);
        assertEquals("Offline Bundle", answer.resolved);
    }
}
