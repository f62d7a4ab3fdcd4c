/*
 * Callback receiving a raw Retrofit response, parsed body and error details.
 */
package com.amazon.amazonbundlestoreandroid.Retrofit.Api;

import retrofit2.Response;

public interface ApiResponseHandler<K> {
    void handleResponse(Response<K> rawResponse, K response, ErrorResponse errorResponse);
}
