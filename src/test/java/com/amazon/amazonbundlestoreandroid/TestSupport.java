/*
 * Resets the library to the state of a fresh install before each Robolectric test, runs the local
 * bundle store server with the base URL property pointing at it, and gives tests the metrics
 * events recorded. init clears the static singletons and the recorded events, then initialises the
 * library again for this test's Application. settle and RecordingPromise block a test until a
 * library promise is settled and the main looper has run what was posted to it.
 */
package com.amazon.amazonbundlestoreandroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.amazon.amazonbundlestoreandroid.Retrofit.RetrofitConstants;
import com.amazon.amazonbundlestoreandroid.Retrofit.RetrofitFactory;
import com.amazon.amazonbundlestoreandroid.util.FileUtils;
import com.amazon.amazonbundlestoreandroid.util.SessionSharedPrefs;
import com.facebook.react.bridge.Promise;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import bundlestore.BundleStoreServer;
import d.d.b.a.b.c_2;
import d.d.b.a.b.f0.b_2;
import d.d.b.a.b.s;

/** Starts each test as a freshly installed app would: no singletons, no recorded events. */
public final class TestSupport {
    /**
     * Both are passed to AmazonBundleStore.init and also used when publishing releases, because
     * the server looks a release up by the app id and environment key in the request path.
     */
    public static final String APP_ID = "testApp";
    public static final String ENV_KEY = "testEnv";

    public static Application init(String appVersion) {
        // Cleared so that init and later calls build these again for this test's Application,
        // instead of reusing objects from an earlier test.
        AmazonBundleStoreUpdateManager.ourInstance = null;
        RetrofitFactory.apiFactory = null;
        AmazonBundleStore.mReactInstanceManager = null;
        Application app = RuntimeEnvironment.getApplication();
        AmazonBundleStore.init(app, ENV_KEY, APP_ID, appVersion);
        // Taken once at class load in the app; each test has its own preferences file.
        FileUtils.sessionSharedPrefs = SessionSharedPrefs.getInstance();
        // c_2.a returns the same list for any context, so events left by an earlier test are
        // dropped here.
        events().clear();
        // Background work then runs at once on whichever thread executes the task.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return app;
    }

    /** The bundle store stand-in, with the base URL setting pointing at it. */
    public static BundleStoreServer startServer() throws IOException {
        BundleStoreServer server = new BundleStoreServer().start();
        System.setProperty(RetrofitConstants.BASE_URL_PROPERTY, server.baseUrl());
        return server;
    }

    public static void stopServer(BundleStoreServer server) {
        server.stop();
        // Cleared so that a test that runs without a server does not reach a stopped port.
        System.clearProperty(RetrofitConstants.BASE_URL_PROPERTY);
    }

    public static List<s.Recorded> events() {
        return c_2.a(RuntimeEnvironment.getApplication()).recorded;
    }

    public static b_2 onlyEvent() {
        // The message carries the actual count, e.g. "one event recorded: 2".
        assertTrue("one event recorded: " + events().size(), events().size() == 1);
        return (b_2) events().get(0).event;
    }

    /**
     * Runs the main looper, as Android would, until the promise is settled and no request is
     * running; background tasks run on the thread that starts them (see init).
     */
    public static void settle(CountDownLatch done) throws InterruptedException {
        // The wait is capped at 15000 ms, so a promise that is never settled fails the test
        // instead of hanging it.
        long end = System.currentTimeMillis() + 15000;
        // Also waits for OkHttp's running calls, because their callbacks reach the main looper
        // only after the response arrives.
        while (done.getCount() > 0 || RetrofitFactory.getInstance().getOkHttpClient().dispatcher().runningCallsCount() > 0) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static class RecordingPromise implements Promise {
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Volatile because resolve or reject may run on another thread while the test thread
         * polls.
         */
        public volatile Object resolved;
        public volatile String rejected;

        public Object await() throws InterruptedException {
            settle(done);
            return resolved;
        }

        @Override public void resolve(Object value) { resolved = value; done.countDown(); }
        @Override public void reject(String code, String message) { rejected = message; done.countDown(); }
        /**
         * Every reject overload ends in reject(code, message), so rejected holds only a message; a
         * Throwable without a message leaves it null.
         */
        @Override public void reject(String code) { reject(code, code); }
        @Override public void reject(String code, Throwable e) { reject(code, e.getMessage()); }
        @Override public void reject(String code, String message, Throwable e) { reject(code, message); }
        @Override public void reject(Throwable reason) { reject("", reason.getMessage()); }
    }
}
