/*
 * Request wrapper that fetches a bundle from a stored URL. The handler is passed to the
 * superclass, and makeApiCall builds the Retrofit call to BundleStoreApi.getBundle with that URL.
 */
package com.amazon.amazonbundlestoreandroid.Retrofit.Api;

import com.amazon.amazonbundlestoreandroid.Retrofit.BundleStoreApi;
import com.amazon.amazonbundlestoreandroid.Retrofit.GenericController;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class GetBundle extends GenericController<ResponseBody> {

    public final String bundleUrl;

    public GetBundle(String bundleUrl, ApiResponseHandler<ResponseBody> apiResponseHandler) {
        super(apiResponseHandler);
        this.bundleUrl = bundleUrl;
    }

    @Override
    public Call<ResponseBody> makeApiCall(BundleStoreApi bundleStoreServiceAPI) {
        return bundleStoreServiceAPI.getBundle(bundleUrl);
    }
}
