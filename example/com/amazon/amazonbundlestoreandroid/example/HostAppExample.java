/*
 * Runs the library's host-app flow end to end against a local bundle store server. Robolectric
 * creates HostApp and runs its onCreate before the test method, so the library is initialised
 * first. The test then publishes a signed release under both the environment key and a segment
 * key, starts an Activity, and gets the native module through the package the way React Native
 * would. Each JavaScript-style call goes through call, which blocks until its promise settles, so
 * the printed lines come out in call order.
 */
package com.amazon.amazonbundlestoreandroid.example;

import android.app.Activity;
import android.app.Application;

import com.amazon.amazonbundlestoreandroid.ABSNativeModules.AmazonBundleStoreModule;
import com.amazon.amazonbundlestoreandroid.ABSNativeModules.AmazonBundleStorePackage;
import com.amazon.amazonbundlestoreandroid.AmazonBundleStore;
import com.amazon.amazonbundlestoreandroid.Certificates;
import com.amazon.amazonbundlestoreandroid.TestSupport;
import com.amazon.amazonbundlestoreandroid.TestSupport.RecordingPromise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import bundlestore.BundleStoreServer;
import d.d.b.a.b.c_2;
import d.d.b.a.b.f0.b_2;
import d.d.b.a.b.s;

/**
 * The host app's part, run under Robolectric (Android's stand-in here): its Application inits the
 * library, an Activity starts, and JavaScript calls the native module that the package hands over.
 * Start it with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostAppExample.HostApp.class)
public class HostAppExample {

    public static class HostApp extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            AmazonBundleStore.init(this, "exampleEnv", "exampleApp", "1.0.0");
        }
    }

    /**
     * Hands a fresh promise to the call and waits on it, so a call that never settles its promise
     * blocks here. The resolved value is printed only when rejected is null.
     */
    private static void call(String name, Consumer<RecordingPromise> javaScriptCall) throws InterruptedException {
        RecordingPromise promise = new RecordingPromise();
        javaScriptCall.accept(promise);
        promise.await();
        System.out.println(name + " -> " + (promise.rejected == null ? "resolved: " + promise.resolved : "rejected: " + promise.rejected));
    }

    @Test
    public void run() throws Exception {
        BundleStoreServer server = TestSupport.startServer();
        Certificates certificate = new Certificates("made-here.example");
        BundleStoreServer.Release release = new BundleStoreServer.Release();
        release.bundleId = "bundle-1";
        release.bundleVersion = 1;
        release.buildVersion = "build-1";
        release.bundle = "console.log('bundle 1');".getBytes(StandardCharsets.UTF_8);
        release.certificate = certificate.pem();
        // The signature covers the exact bundle bytes and uses the key of the certificate
        // published with them.
        release.signature = certificate.sign(release.bundle);
        server.publish("exampleApp", "exampleEnv", release);
        // The same release is also published under the segment key, so it is still served after
        // setSegmentId switches the key further down.
        server.publish("exampleApp", "exampleSegment", release);

        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.settle(new CountDownLatch(0));

        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        AmazonBundleStoreModule module = (AmazonBundleStoreModule) new AmazonBundleStorePackage()
                .createNativeModules(reactContext).get(0);
        // Resuming the host gives the React context a current Activity before any module method is
        // called.
        reactContext.onHostResume(activity);

        System.out.println("getConstants -> " + module.getConstants());
        call("setUpdateFrequency(1)", promise -> module.setUpdateFrequency(1, promise));
        // 7 lies outside the update-frequency codes 0 to 2 that getConstants lists, so this line
        // shows the rejection path.
        call("setUpdateFrequency(7)", promise -> module.setUpdateFrequency(7, promise));
        call("setLoadBundleFrequency(3)", promise -> module.setLoadBundleFrequency(3, promise));
        call("setSegmentId(\"exampleSegment\")", promise -> module.setSegmentId("exampleSegment", promise));
        call("sync()", module::sync);
        System.out.println("getJSBundleFile() -> " + AmazonBundleStore.getJSBundleFile());
        // Asked only after getJSBundleFile, because the module rejects getBuildVersion until the
        // bundle file has been chosen.
        call("getBuildVersion()", module::getBuildVersion);
        for (s.Recorded recorded : c_2.a(app).recorded) {
            System.out.println("metrics event -> " + ((b_2) recorded.event).source);
        }
        TestSupport.stopServer(server);
    }
}
