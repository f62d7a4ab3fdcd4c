/*
 * Enqueues a subclass-built Retrofit call on the shared RetrofitFactory API and reports every
 * outcome through one handler method. Success passes a body with a null error; anything else
 * passes a null body and an ErrorResponse.
 */
package com.amazon.amazonbundlestoreandroid.Retrofit;

import com.amazon.amazonbundlestoreandroid.Retrofit.Api.ApiResponseHandler;
import com.amazon.amazonbundlestoreandroid.Retrofit.Api.ErrorResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base of the API controllers: makes the call asynchronously and hands the handler either the
 * body or an {@link ErrorResponse}.
 */
public abstract class GenericController<T> {

    public final ApiResponseHandler<T> apiResponseHandler;

    public GenericController(ApiResponseHandler<T> apiResponseHandler) {
        this.apiResponseHandler = apiResponseHandler;
    }

    public abstract Call<T> makeApiCall(BundleStoreApi bundleStoreApi);

    public void apiCall() {
        makeApiCall(RetrofitFactory.getInstance().getBundleStoreApi()).enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // A 2xx reply with an empty body still counts as an error, so handlers can rely on
                // a non-null body whenever the error is null.
                if (response.isSuccessful() && response.body() != null) {
                    apiResponseHandler.handleResponse(response, response.body(), null);
                } else {
                    apiResponseHandler.handleResponse(response, null, new ErrorResponse(response.code(), response.message()));
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // A transport failure has no response, so both response and body are null and the
                // code is 0.
                apiResponseHandler.handleResponse(null, null, new ErrorResponse(0, t.getMessage()));
            }
        });
    }
}
