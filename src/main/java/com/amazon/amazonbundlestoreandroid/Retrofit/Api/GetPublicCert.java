/*
 * Request wrapper that fetches a certificate. The cert value is passed to BundleStoreApi.getCert
 * when makeApiCall builds the Retrofit call, and the handler is passed to the superclass.
 */
package com.amazon.amazonbundlestoreandroid.Retrofit.Api;

import com.amazon.amazonbundlestoreandroid.Retrofit.BundleStoreApi;
import com.amazon.amazonbundlestoreandroid.Retrofit.GenericController;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class GetPublicCert extends GenericController<ResponseBody> {

    public final String cert;

    public GetPublicCert(String cert, ApiResponseHandler<ResponseBody> apiResponseHandler) {
        super(apiResponseHandler);
        this.cert = cert;
    }

    @Override
    public Call<ResponseBody> makeApiCall(BundleStoreApi bundleStoreServiceAPI) {
        return bundleStoreServiceAPI.getCert(cert);
    }
}
