package com.amazon.amazonbundlestoreandroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.amazon.amazonbundlestoreandroid.Retrofit.RetrofitFactory;
import com.amazon.amazonbundlestoreandroid.util.FileUtils;
import com.amazon.amazonbundlestoreandroid.util.SessionSharedPrefs;
import com.facebook.react.bridge.Promise;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import d.d.b.a.b.c_2;
import d.d.b.a.b.f0.b_2;
import d.d.b.a.b.s;

/** Starts each test as a freshly installed app would: no singletons, no recorded events. */
final class TestSupport {
    static final String APP_ID = "testApp";
    static final String ENV_KEY = "testEnv";

    static Application init(String appVersion) {
        AmazonBundleStoreUpdateManager.ourInstance = null;
        RetrofitFactory.apiFactory = null;
        AmazonBundleStore.mReactInstanceManager = null;
        Application app = RuntimeEnvironment.getApplication();
        AmazonBundleStore.init(app, ENV_KEY, APP_ID, appVersion);
        // Taken once at class load in the app; each test has its own preferences file.
        FileUtils.sessionSharedPrefs = SessionSharedPrefs.getInstance();
        events().clear();
        return app;
    }

    static List<s.Recorded> events() {
        return c_2.a(RuntimeEnvironment.getApplication()).recorded;
    }

    static b_2 onlyEvent() {
        assertTrue("one event recorded: " + events().size(), events().size() == 1);
        return (b_2) events().get(0).event;
    }

    /** Runs the main looper, as Android would, until the check is done. */
    static void idleUntil(CountDownLatch done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static class RecordingPromise implements Promise {
        final CountDownLatch done = new CountDownLatch(1);
        volatile Object resolved;
        volatile String rejected;

        Object await() throws InterruptedException {
            idleUntil(done);
            return resolved;
        }

        @Override public void resolve(Object value) { resolved = value; done.countDown(); }
        @Override public void reject(String code, String message) { rejected = message; done.countDown(); }
        @Override public void reject(String code) { reject(code, code); }
        @Override public void reject(String code, Throwable e) { reject(code, e.getMessage()); }
        @Override public void reject(String code, String message, Throwable e) { reject(code, message); }
        @Override public void reject(Throwable reason) { reject("", reason.getMessage()); }
    }
}
