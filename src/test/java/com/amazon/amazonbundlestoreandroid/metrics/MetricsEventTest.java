/*
 * Builds an update-failure event with an empty message, type bundleDownload, response code 404 and
 * time 12, records it through DCMMetricsConnector under ABSSDKService, and checks the fields of
 * the single event recorded.
 */
package com.amazon.amazonbundlestoreandroid.metrics;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.amazon.amazonbundlestoreandroid.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import d.d.b.a.b.f0.b_2;
import d.d.b.a.b.y;

@RunWith(RobolectricTestRunner.class)
public class MetricsEventTest {

    @Test
    public void failureEventCarriesTypeMessageCodeAndCommonAttributes() {
        Application app = TestSupport.init("1.2.3");
        new DCMMetricsConnector(app, "ABSSDKService")
                .onRecordEvent(MetricsEventCreator.getUpdateFailureEvent(app, "", "bundleDownload", 404, 12));
        b_2 event = TestSupport.onlyEvent();
        assertEquals("ABSSDKService", event.program);
        // source joins the component name and each attribute as "@name:value".
        assertEquals("Updater@eventName:updateFailed@appId:testApp@envId:testEnv@bundleId:DefaultBundle"
                + "@bundleVersion:-1@errorType:bundleDownload@errorMessage:no errorMessage", event.source);
        assertEquals("updateFailed", event.strings.get("EventName"));
        assertEquals("bundleDownload", event.strings.get("Type"));
        assertEquals("no errorMessage", event.strings.get("ErrorMessage"));
        assertEquals("404", event.strings.get("ErrorResponseCode"));
        assertEquals("1.2.3", event.strings.get("AppVersion"));
        assertEquals("Android", event.strings.get("Platform"));
        assertEquals(Double.valueOf(1), event.counters.get("Count"));
        // Count is the only counter.
        assertEquals(1, event.counters.size());
        assertEquals(Double.valueOf(12), event.timers.get("Time"));
        assertEquals(y.HIGH, TestSupport.events().get(0).priority);
    }
}
