package com.amazon.amazonbundlestoreandroid.Retrofit.Api;

/**
 * Why an API call gave no body: the HTTP status (0 when no response arrived) and a message.
 */
public class ErrorResponse {
    public final int code;
    public final String message;

    /**
     * message can be null when it comes from a Throwable without one.
     */
    public ErrorResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
