/*
 * Timer hooks where start always returns an empty string and stop does nothing.
 */
package com.amazon.amazonbundlestoreandroid.util;

public class RecordTime {
    public String start(String logPrefix, String timerName) {
        return "";
    }
    public void stop(String timerName) {
    }
}
