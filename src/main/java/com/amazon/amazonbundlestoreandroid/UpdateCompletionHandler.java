/*
 * Callback receiving an error message and failure type, both null on success.
 */
package com.amazon.amazonbundlestoreandroid;

public interface UpdateCompletionHandler {
    void handleCompletion(String errorMsg, String errorType);
}
