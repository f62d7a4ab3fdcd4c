/*
 * Runs AmazonBundleStoreModule.sync end to end against the local server and checks what the
 * library leaves behind. Each test describes the installed bundle in SessionSharedPrefs with
 * onDisk, publishes a release, calls sync, then checks the promise result, the preferences, the
 * files under JSCode and the metrics events. setUp starts the server before init and builds a new
 * module on a fresh ReactApplicationContext; tearDown stops it. Where the signature check has to
 * pass, syncAccepted replaces the validator for one sync only.
 */
package com.amazon.amazonbundlestoreandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.amazon.amazonbundlestoreandroid.ABSNativeModules.AmazonBundleStoreModule;
import com.amazon.amazonbundlestoreandroid.TestSupport.RecordingPromise;
import com.amazon.amazonbundlestoreandroid.security.SecureContentValidator;
import com.amazon.amazonbundlestoreandroid.util.SessionSharedPrefs;
import com.amazon.amazonbundlestoreandroid.util.Utilities;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedConstruction;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import bundlestore.BundleStoreServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    private BundleStoreServer server;
    private Application app;
    private SessionSharedPrefs prefs;
    private AmazonBundleStoreModule module;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        app = TestSupport.init("1.0.0");
        prefs = SessionSharedPrefs.getInstance();
        module = new AmazonBundleStoreModule(new ReactApplicationContext(app));
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    /**
     * Blocks until the promise is settled and no HTTP call is running, then returns it so a test
     * can read resolved or rejected.
     */
    private RecordingPromise sync() throws InterruptedException {
        RecordingPromise promise = new RecordingPromise();
        module.sync(promise);
        promise.await();
        return promise;
    }

    /**
     * The server keeps this very object, so fields set after publishing, such as rollback, change
     * its later answers; bundle stays null, so a download gets 404.
     */
    private BundleStoreServer.Release publish(String bundleId, int version) {
        BundleStoreServer.Release release = new BundleStoreServer.Release();
        release.bundleId = bundleId;
        release.bundleVersion = version;
        // Derived as in onDisk, e.g. version 5 gives "build-5", so both sides compare equal
        // strings.
        release.buildVersion = "build-" + version;
        server.publish(TestSupport.APP_ID, TestSupport.ENV_KEY, release);
        return release;
    }

    /** A bundle b1 signed with a certificate made here. */
    private BundleStoreServer.Release publishSigned() throws Exception {
        // The validator does not recognise this common name, so an unmocked check refuses the
        // bundle with "Unrecognized common name".
        Certificates certificate = new Certificates("made-here.example");
        BundleStoreServer.Release release = publish("b1", 1);
        release.bundle = "var app = 1;".getBytes(StandardCharsets.UTF_8);
        release.certificate = certificate.pem();
        release.signature = certificate.sign(release.bundle);
        return release;
    }

    /**
     * Only preferences are written, no files; built stands for whether bundle construction had
     * completed.
     */
    private void onDisk(String bundleId, int versionCode, boolean built) {
        prefs.setCurrentBundleId(bundleId);
        prefs.setCurrentBuildVersion("build-" + versionCode);
        prefs.setBundleVersionCode(versionCode);
        prefs.setBundleConstructionComplete(built);
    }

    private String failureType() {
        return TestSupport.onlyEvent().strings.get("Type");
    }

    @Test
    public void nothingPublishedResetsCurrentBundleToDefault() throws Exception {
        // Nothing is published, so the server answers with update false only.
        onDisk("b1", 3, true);
        assertEquals("There is no bundle update", sync().resolved);
        assertEquals(-1, prefs.getBundleVersionCode());
        assertEquals("DefaultBundle", prefs.getCurrentBundleId());
        assertEquals("Offline Bundle", prefs.getCurrentBuildVersion());
        assertFalse(prefs.isFirstRequest());
    }

    @Test
    public void resolvedToSameLoadsTheCurrentDownloadedBundle() throws Exception {
        // The request reports b1 at version 5, equal to the release, so the server answers
        // resolvedToSame.
        onDisk("b1", 5, true);
        publish("b1", 5);
        assertEquals("There is no bundle update", sync().resolved);
        assertEquals("b1", prefs.getLoadBundleId());
        assertEquals("build-5", prefs.getLoadBuildVersion());
    }

    @Test
    public void rollbackReturnsToPreviousStableBundle() throws Exception {
        onDisk("b2", 2, true);
        prefs.setLoadBundleId("b2");
        prefs.setPreviousStableBundleId("b1");
        prefs.setPreviousStableBuildVersion("build-1");
        prefs.setPreviousStableBundleVersionCode(1);
        // The server answers rollback whatever version the request reports.
        publish("b2", 2).rollback = true;

        assertEquals("Rollback triggered", sync().resolved);
        assertEquals("b1", prefs.getLoadBundleId());
        assertEquals("b1", prefs.getCurrentBundleId());
        assertEquals("build-1", prefs.getLoadBuildVersion());
        assertEquals(1, prefs.getBundleVersionCode());
        // The previous stable entry is expected back at its defaults, DefaultBundle and -1.
        assertEquals("DefaultBundle", prefs.getPreviousStableBundleId());
        assertEquals(-1, prefs.getPreviousStableBundleVersionCode());
        assertEquals("rollbackSuccessful", TestSupport.onlyEvent().strings.get("EventName"));
    }

    @Test
    public void newBundleIsDownloadedAndRefusedBySignatureCheck() throws Exception {
        // A fresh install reports version -1, below the published 1, so the server offers the
        // update and the download succeeds.
        BundleStoreServer.Release release = publishSigned();

        RecordingPromise promise = sync();
        assertEquals("Unrecognized common name", promise.rejected);
        assertEquals("ioOperationSignVerification", failureType());
        // The refusal counts as one retry, and the default bundle stays the one to load.
        assertEquals(1, prefs.getNoOfRetries());
        assertEquals("DefaultBundle", prefs.getLoadBundleId());
        assertFalse(new File(app.getFilesDir(), "JSCode/b1").exists());
    }

    @Test
    public void missingBundleFileAndStoppedServerAreReported() throws Exception {
        // No bundle bytes: metadata succeeds but the download returns 404.
        publish("b1", 1);
        assertEquals("Not Found", sync().rejected);
        assertEquals("bundleDownload", failureType());
        assertEquals("404", TestSupport.onlyEvent().strings.get("ErrorResponseCode"));

        TestSupport.events().clear();
        // With the server down the metadata request itself fails, so the failure type changes.
        server.stop();
        assertTrue(sync().rejected.length() > 0);
        assertEquals("metadataResponse", failureType());
        // start binds a new port, so the base URL property no longer points at it; it runs only so
        // tearDown stops a running server.
        server.start();
    }

    @Test
    public void noNetworkStopsBeforeAnyRequest() throws Exception {
        // No active network; the check comes before any request, so nothing is recorded.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("No network connection", sync().resolved);
        assertTrue(TestSupport.events().isEmpty());
    }

    @Test
    public void builtBundleOnDiskIsReusedWithoutDownload() throws Exception {
        // A built b1 at version 4 is on disk and the server offers version 5 of the same id; the
        // version code is expected to follow the server without a download.
        onDisk("b1", 4, true);
        publish("b1", 5);
        assertEquals("There is no bundle update. Using existing bundle", sync().resolved);
        assertEquals("b1", prefs.getLoadBundleId());
        assertEquals(5, prefs.getBundleVersionCode());
    }

    @Test
    public void updateToTheBundleAlreadyMarkedToLoadSettlesTheSync() throws Exception {
        onDisk("b1", 4, true);
        // Differs from the test above only in b1 already being the bundle to load, which changes
        // the resolve message.
        prefs.setLoadBundleId("b1");
        publish("b1", 5);
        assertEquals("There is no bundle update", sync().resolved);
    }

    @Test
    public void unfinishedBundleIsRebuiltFromItsDiffAndLoaded() throws Exception {
        // b1 is not built, so sync is expected to build it from the diff folder written below.
        onDisk("b1", 4, false);
        publish("b1", 5);
        File diff = new File(app.getFilesDir(), "JSCode/diff_b1");
        assertTrue(new File(diff, "content").mkdirs());
        // The transform deletes everything ("*") and moves or duplicates nothing, so the result is
        // just the new file under content.
        Files.write(new File(diff, "transform.json").toPath(),
                "{\"delete\":[\"*\"],\"moveOld\":{},\"duplicateNew\":{}}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(diff, "content/index.android.bundle").toPath(), "new".getBytes(StandardCharsets.UTF_8));

        assertTrue(((String) sync().resolved).contains("\"bundleId\":\"b1\""));
        assertEquals("b1", prefs.getLoadBundleId());
        assertTrue(prefs.isBundleConstructionComplete());
        assertFalse(diff.exists());
        assertEquals(new File(app.getFilesDir(), "JSCode/b1/index.android.bundle").getAbsolutePath(),
                AmazonBundleStore.getJSBundleFile());
        assertEquals("updateSuccessful", TestSupport.onlyEvent().strings.get("EventName"));
    }

    @Test
    public void failedRebuildIsReportedOnceAndNotRetried() throws Exception {
        onDisk("b1", 4, false);
        publish("b1", 5);
        // An empty diff folder has no transform.json, so building fails.
        assertTrue(new File(app.getFilesDir(), "JSCode/diff_b1").mkdirs());

        assertTrue(sync().rejected.contains("transform.json"));
        assertEquals("permanentlyFailedBundleLoad", failureType());
        assertEquals("b1", prefs.getPermanentlyFailedBundleId());

        // The event list was not cleared, so a size of 1 shows the second sync recorded nothing
        // new.
        assertTrue(sync().rejected.contains("permanently"));
        assertEquals(1, TestSupport.events().size());
    }

    @Test
    public void serverCanTurnMetricsOff() throws Exception {
        // trackMetrics false reaches the library in the metadata answer; the download still gets
        // 404 because no bundle is set.
        publish("b1", 1).trackMetrics = false;
        assertEquals("Not Found", sync().rejected);
        assertTrue(TestSupport.events().isEmpty());
        assertFalse(prefs.getTrackMetrics());
    }

    /** Runs sync with the signature check accepting exactly what was published. */
    private RecordingPromise syncAccepted(BundleStoreServer.Release release) throws Exception {
        // The validator's replacement holds on this thread only: run the background steps here.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Handler(Looper.getMainLooper()).post(task));
        RecordingPromise promise = new RecordingPromise();
        // Every SecureContentValidator built inside the try is a mock whose validate returns true
        // only for exactly the published certificate, signature and bundle, and Mockito's default
        // false otherwise.
        try (MockedConstruction<SecureContentValidator> validator = mockConstruction(SecureContentValidator.class,
                (mock, context) -> when(mock.validate(release.certificate, release.signature, release.bundle)).thenReturn(true))) {
            module.sync(promise);
            // Awaited inside the try so the mock still applies while the posted background steps
            // run during settle.
            promise.await();
        }
        return promise;
    }

    @Test
    public void verifiedBundleIsSavedRecordedAndMadeTheOneToLoad() throws Exception {
        BundleStoreServer.Release release = publishSigned();

        RecordingPromise promise = syncAccepted(release);
        assertTrue(((String) promise.resolved).contains("\"buildVersion\":\"build-1\""));
        assertEquals("b1", prefs.getLoadBundleId());
        assertEquals(1, prefs.getBundleVersionCode());
        assertTrue(prefs.shouldLoadBundle());
        assertArrayEquals(release.bundle, Files.readAllBytes(new File(app.getFilesDir(), "JSCode/b1/index.android.bundle").toPath()));
        assertArrayEquals(release.certificate, Files.readAllBytes(new File(app.getFilesDir(), "PublicCertificate/publicCertificate.pem").toPath()));
        assertEquals("updateSuccessful", TestSupport.onlyEvent().strings.get("EventName"));
        assertEquals(0, prefs.getNoOfRetries());
    }

    @Test
    public void gzipEncodedZipDiffArrivesIntactAndIsBuilt() throws Exception {
        BundleStoreServer.Release release = publishSigned();
        // The bundle is replaced by a zip diff after signing; the mock reads release.bundle only
        // when a validator is built during sync, so it accepts the zip, which the server
        // gzip-encodes for a client asking for it.
        release.bundle = VerifierAndSaverTest.zip("transform.json", "{\"delete\":[\"*\"],\"moveOld\":{},\"duplicateNew\":{}}",
                "content/index.android.bundle", "var app = 2;");

        assertTrue(((String) syncAccepted(release).resolved).contains("\"bundleId\":\"b1\""));
        assertEquals("var app = 2;", new String(Files.readAllBytes(
                new File(app.getFilesDir(), "JSCode/b1/index.android.bundle").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void certificateSavedForTheSameBaseUrlIsReadFromDisk() throws Exception {
        BundleStoreServer.Release release = publishSigned();
        File saved = new File(app.getFilesDir(), "PublicCertificate/publicCertificate.pem");
        // The certificate is saved where a verified update leaves it, and release.certificate is
        // nulled so the cert URL answers 404.
        assertTrue(saved.getParentFile().mkdirs());
        Files.write(saved.toPath(), release.certificate);
        release.certificate = null;
        // Records a certificate URL for this server, which the test expects to make the library
        // read the saved certificate.
        prefs.setCertificateUrl(Utilities.getBaseUrl(server.baseUrl() + "cert/" + TestSupport.APP_ID + "/" + TestSupport.ENV_KEY));

        // The same refusal as with a downloaded certificate shows the saved one was read and
        // checked.
        assertEquals("Unrecognized common name", sync().rejected);
        assertEquals("ioOperationSignVerification", failureType());
    }
}
