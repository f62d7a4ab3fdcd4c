/*
 * Declares three GET calls for Retrofit to turn into requests: a metadata lookup whose JSON is
 * parsed into GetMetadataResponse, and two raw downloads for a certificate and a bundle.
 */
package com.amazon.amazonbundlestoreandroid.Retrofit;

import com.amazon.amazonbundlestoreandroid.Retrofit.Api.GetMetadata.GetMetadataResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface BundleStoreApi {
    /**
     * Retrofit fills placeholders by name, not by argument order, so appVersion, the first
     * argument, lands in the third segment. The leading slash resolves the path from the host root
     * of the base URL. The boolean header is sent as "true" or "false".
     */
    @GET("/get-metadata/{appId}/{envKey}/{appVersion}/{bundleId}/{bundleVersion}/{bucket}")
    Call<GetMetadataResponse> getMetadata(@Path("appVersion") String appVersion,
                                          @Path("appId") String absClientAppId,
                                          @Path("envKey") String environment,
                                          @Path("bundleId") String bundleId,
                                          @Path("bundleVersion") String bundleVersion,
                                          @Path("bucket") String bucket,
                                          @Header("first-request") boolean firstRequest,
                                          @Header("abs-sdk-version") String version);

    @GET
    Call<ResponseBody> getCert(@Url() String certUrl);

    @GET
    Call<ResponseBody> getBundle(@Url() String url);
}
