package com.amazon.amazonbundlestoreandroid.Constants;

public enum UpdateFrequency {
    /**
     * Integer codes are looked up by getFrequency and must stay stable.
     */
    APP_START(0), /* on app start */
    APP_RESUME(1), /* on subsequent resume */
    MANUAL(2); /* update loading has to be started by client */

    public final int value;

    UpdateFrequency(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null when no constant has this code.
     */
    public static UpdateFrequency getFrequency(int value) {
        for (UpdateFrequency updateFrequency : UpdateFrequency.values()) {
            if (updateFrequency.getValue() == value) {
                return updateFrequency;
            }
        }
        return null;
    }
}
