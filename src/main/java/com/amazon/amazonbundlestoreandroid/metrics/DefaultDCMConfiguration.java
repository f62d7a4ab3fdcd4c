package com.amazon.amazonbundlestoreandroid.metrics;

import com.amazon.amazonbundlestoreandroid.BuildConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Metrics set-up that DCMMetricsConnector applies when the host app does not configure the
 * metrics client itself.
 */
public class DefaultDCMConfiguration {

    /**
     * A fresh map on every call, so a caller can change it without affecting later calls. Values
     * are fixed at build time by BuildConfig.
     */
    public Map<String, String> getMetricsConfiguration() {
        Map<String, String> configuration = new HashMap<>();
        configuration.put("serviceName", BuildConfig.SERVICE_NAME);
        configuration.put("environment", BuildConfig.ENV_NAME);
        return configuration;
    }

    /**
     * Events are recorded anonymously, so no OAuth helper is configured.
     */
    public Object getOAuthHelper() {
        return null;
    }

    /**
     * Also fixed at build time by BuildConfig.
     */
    public String getDeviceType() {
        return BuildConfig.DEVICE_TYPE;
    }
}
