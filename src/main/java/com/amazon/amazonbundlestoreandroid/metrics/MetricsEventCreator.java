/*
 * Builds the two update-outcome events for the Updater component, filling each with custom
 * attributes, counters and a timer in the maps that DCMMetricsConnector.onRecordEvent later
 * copies. Failure events carry the failure type, connection type, response code and message.
 * Success events carry a count, the retry count from SessionSharedPrefs and the download time.
 */
package com.amazon.amazonbundlestoreandroid.metrics;

import android.content.Context;
import android.text.TextUtils;

import com.amazon.amazonbundlestoreandroid.util.SessionSharedPrefs;
import com.amazon.amazonbundlestoreandroid.util.Utilities;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory for creating standard Metrics events.
 */
public class MetricsEventCreator {

    /**
     * Create an {@link ABSMetricsEvent} to be used for countable error events
     *
     * @param errorMessage error message to track
     * @param type         the failure type
     * @return The {@link ABSMetricsEvent} object.
     */
    public static ABSMetricsEvent getUpdateFailureEvent(Context context, String errorMessage, String type, int errorResponseCode, long timeTaken) {
        ABSMetricsEvent updateFailureEvent = new ABSMetricsEvent(ABSMetricsConstants.EventNames.FAILURE, ABSMetricsConstants.DCMComponentNames.UPDATER);

        Map<String, Object> customEntries = new HashMap<>();
        // Putting TYPE makes ABSMetricsEvent.getComponentName add errorType and errorMessage
        // segments, unless type is null.
        customEntries.put(ABSMetricsConstants.EventConstants.TYPE, type);
        customEntries.put(ABSMetricsConstants.EventConstants.CONNECTION_TYPE, Utilities.getNetworkType(context));
        // The code is stored as a boxed Integer and turned into text only when recorded.
        customEntries.put(ABSMetricsConstants.EventConstants.ERROR_RESPONSE_CODE, errorResponseCode);
        // A null or empty message is replaced with "no errorMessage", so the attribute is always
        // present.
        customEntries.put(ABSMetricsConstants.EventConstants.ERROR_MESSAGE, !TextUtils.isEmpty(errorMessage) ? errorMessage : "no errorMessage");
        updateFailureEvent.setCustomEntries(Utilities.addCommonAttributes(customEntries));

        Map<String, Double> counterEntries = new HashMap<>();
        counterEntries.put(ABSMetricsConstants.EventConstants.COUNT, 1.0);
        // Use error message for summary of all failures
        if (!TextUtils.isEmpty(errorMessage)) {
            // The message itself becomes a counter key, so "timeout" yields {Count=1.0,
            // timeout=1.0} and failures can be tallied per message; the fallback text is not
            // counted.
            counterEntries.put(errorMessage, 1.0);
        }
        updateFailureEvent.setCounterEntries(counterEntries);

        Map<String, Double> timerEntries = new HashMap<>();
        timerEntries.put(ABSMetricsConstants.EventConstants.TIME, (double) timeTaken);
        updateFailureEvent.setTimerEntries(timerEntries);

        return updateFailureEvent;
    }

    /**
     * Create an {@link ABSMetricsEvent} to be used for successful update events
     *
     * @return The {@link ABSMetricsEvent} object.
     */
    public static ABSMetricsEvent getUpdateSuccessfulEvent(int incomingBundleCode, Context context, long timeTaken) {
        // Identify rollback bundle downloads
        SessionSharedPrefs sessionSharedPrefs = SessionSharedPrefs.getInstance();
        String eventName;
        // A higher incoming code than the stored one counts as a rollback: stored 5 and incoming 7
        // gives rollbackSuccessful, while incoming 5 or 3 gives updateSuccessful.
        if (incomingBundleCode > sessionSharedPrefs.getBundleVersionCode()) {
            eventName = ABSMetricsConstants.EventNames.ROLLBACK_SUCCESSFUL;
        } else {
            eventName = ABSMetricsConstants.EventNames.UPDATE_SUCCESSFUL;
        }

        ABSMetricsEvent updateSuccessEvent = new ABSMetricsEvent(eventName, ABSMetricsConstants.DCMComponentNames.UPDATER);

        Map<String, Object> customEntries = Utilities.addCommonAttributes(new HashMap<String, Object>());
        // Put after addCommonAttributes, so this connection type is the value left in the map.
        customEntries.put(ABSMetricsConstants.EventConstants.CONNECTION_TYPE, Utilities.getNetworkType(context));
        updateSuccessEvent.setCustomEntries(customEntries);

        Map<String, Double> counterEntries = new HashMap<>();
        counterEntries.put(ABSMetricsConstants.EventConstants.COUNT, 1.0);
        // The retry count is read from session prefs at creation time and sent as a double.
        counterEntries.put(ABSMetricsConstants.EventConstants.NO_OF_RETRIES, (double) sessionSharedPrefs.getNoOfRetries());
        updateSuccessEvent.setCounterEntries(counterEntries);

        Map<String, Double> timerEntries = new HashMap<>();
        timerEntries.put(ABSMetricsConstants.EventConstants.DOWNLOAD_TIME, (double) timeTaken);
        updateSuccessEvent.setTimerEntries(timerEntries);

        return updateSuccessEvent;
    }
}
