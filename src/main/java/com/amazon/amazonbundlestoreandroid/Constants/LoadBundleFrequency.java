package com.amazon.amazonbundlestoreandroid.Constants;

/**
 * These enum constants will be used to configure scenarios when
 * bundle should be loaded after download.
 */
public enum LoadBundleFrequency {
    /**
     * Each value is the persisted integer code, so existing codes must not be renumbered.
     */
    ON_APP_START(0),  /* on every app start */
    ON_APP_RESUME(1), /* on every app resume */
    MANUAL(2),        /* Client to be notified and will invoke API to load bundle */
    IMMEDIATE(3);     /* Load downloaded bundle when downloaded */

    public final int value;

    LoadBundleFrequency(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for an unknown code, so callers must handle it.
     */
    public static LoadBundleFrequency getLoadBundleFrequency(int value) {
        for (LoadBundleFrequency loadBundleFrequency : LoadBundleFrequency.values()) {
            if (loadBundleFrequency.getValue() == value) {
                return loadBundleFrequency;
            }
        }
        return null;
    }
}
