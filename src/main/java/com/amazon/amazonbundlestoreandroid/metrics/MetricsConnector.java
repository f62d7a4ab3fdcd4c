package com.amazon.amazonbundlestoreandroid.metrics;

import android.content.Context;

/**
 * An interface for metrics connectors that record metrics events.
 */
public interface MetricsConnector {
    void setContext(Context context);

    void onRecordEvent(ABSMetricsEvent event);
}
