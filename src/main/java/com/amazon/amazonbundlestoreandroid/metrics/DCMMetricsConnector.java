/*
 * Sends ABSMetricsEvent objects to the metrics library. The constructor assigns metrics from
 * c_2.a(context) and, when SessionSharedPrefs reports DCM not in use, applies settings from
 * DefaultDCMConfiguration and the stored device ID. onRecordEvent then copies an event's name,
 * timestamp and timer, custom and counter maps into a library event and records it. Recording
 * happens only while the session's trackMetrics flag is set.
 */
package com.amazon.amazonbundlestoreandroid.metrics;

import android.content.Context;
import android.text.TextUtils;

import com.amazon.amazonbundlestoreandroid.util.SessionSharedPrefs;
import com.amazon.amazonbundlestoreandroid.util.Utilities;

import d.d.b.a.b.c_2;
import d.d.b.a.b.e_2;
import d.d.b.a.b.f0.b_2;
import d.d.b.a.b.o;
import d.d.b.a.b.p;
import d.d.b.a.b.s;

import java.util.HashMap;
import java.util.Map;

public class DCMMetricsConnector implements MetricsConnector {

    public Context context;
    public String serviceName;

    public s metrics;

    public Map<String, String> pivots = new HashMap<>();

    /**
     * Constructor - stores the context and service name and initializes metrics.
     */
    public DCMMetricsConnector(Context context, String serviceName) {
        this.context = context;
        this.serviceName = serviceName;

        // Initialization runs inside the constructor, so metrics is set before any onRecordEvent
        // call can use it.
        onInitialize();
    }

    private void onInitialize() {
        // This assignment sits outside the try, so a failure here escapes the constructor, whereas
        // configuration errors below are only logged.
        metrics = c_2.a(context);

        try {
            // Only configure Metrics when DCM is not already in use
            boolean isUsingDCM = SessionSharedPrefs.getInstance().getUsingDCM();
            if (!isUsingDCM) {
                // Amazon apps metrics configuration
                DefaultDCMConfiguration defaultDCMConfiguration = new DefaultDCMConfiguration();
                c_2.a(defaultDCMConfiguration.getMetricsConfiguration());
                c_2.a(context, defaultDCMConfiguration.getOAuthHelper());
                c_2.b(context, defaultDCMConfiguration.getDeviceType());
                c_2.a(context, SessionSharedPrefs.getInstance().getDeviceId());
            }

        } catch (Exception ex) {
            Utilities.printError("[ABS Exception] Metrics initialization error.", ex);
        }
    }

    @Override
    public void setContext(Context context) {
        // Only the context field changes; the metrics instance assigned at construction is kept.
        this.context = context;
    }

    public void onBeginSession() {

    }

    public void onEndSession() {

    }

    /**
     * Dispatches the metrics event.
     *
     * @param event the event to be recorded.
     */
    @Override
    public void onRecordEvent(ABSMetricsEvent event) {

        // Only publish Metrics if trackMetrics = true
        boolean trackMetrics = SessionSharedPrefs.getInstance().getTrackMetrics();
        // When the flag is false the event is dropped without logging.
        if (trackMetrics) {
            Utilities.printLog("serviceName = " + serviceName + "   event = " + event);

            // Built with serviceName and the composite name from getComponentName, which joins the
            // event name with the app, environment and bundle identifiers taken from the custom
            // entries.
            o metricEvent = new b_2(serviceName, event.getComponentName(), p.AGGREGATING, false);

            metricEvent.a(ABSMetricsConstants.EventConstants.EVENT_NAME, event.getEventName());
            metricEvent.a(ABSMetricsConstants.EventConstants.EVENT_TIMESTAMP, Long.toString(event.getEventDate()));

            // Activate all timer entries.
            if (event.getTimerEntries() != null) {
                Map<String, Double> entries = event.getTimerEntries();
                for (String key : entries.keySet()) {
                    metricEvent.c(key, entries.get(key));
                }
            }

            // Activate all custom keys and values
            if (event.getCustomEntries() != null) {
                Map<String, Object> customEntries = event.getCustomEntries();
                for (String key : customEntries.keySet()) {
                    // String.valueOf turns a null value into "null", which is not empty and so is
                    // recorded. Only values that print as "" are skipped, and numbers such as an
                    // error code 404 become "404".
                    String value = String.valueOf(customEntries.get(key));
                    if (!TextUtils.isEmpty(value)) {
                        metricEvent.a(key, value);
                    }
                }
            }

            // Activate all counter entries.
            if (event.getCounterEntries() != null) {
                Map<String, Double> entries = event.getCounterEntries();
                for (String key : entries.keySet()) {
                    metricEvent.b(key, entries.get(key));
                }
            }


            try {
                // Only this call is guarded; an exception while building the event above
                // propagates to the caller.
                metrics.a(metricEvent, event.getPriority(), e_2.ANONYMOUS);
            } catch (Exception ex) {
                Utilities.printError("[ABS Exception] Metrics recording error ", ex);
            }
        }
    }
}
