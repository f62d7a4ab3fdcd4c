/*
 * Builds the metadata request for BundleStoreApi from values held in the SessionSharedPrefs
 * singleton and the SDK major version. The response type is GetMetadataResponse, and the handler
 * is passed to the superclass.
 */
package com.amazon.amazonbundlestoreandroid.Retrofit.Api.GetMetadata;

import com.amazon.amazonbundlestoreandroid.Retrofit.Api.ApiResponseHandler;
import com.amazon.amazonbundlestoreandroid.Retrofit.BundleStoreApi;
import com.amazon.amazonbundlestoreandroid.Retrofit.GenericController;
import com.amazon.amazonbundlestoreandroid.util.SessionSharedPrefs;
import com.amazon.amazonbundlestoreandroid.util.Utilities;

import retrofit2.Call;

public class GetMetadata extends GenericController<GetMetadataResponse> {

    public GetMetadata(ApiResponseHandler<GetMetadataResponse> apiResponseHandler) {
        super(apiResponseHandler);
    }

    @Override
    public Call<GetMetadataResponse> makeApiCall(BundleStoreApi bundleStoreServiceAPI) {
        // Preferences are read when makeApiCall runs, not at construction, so the request reflects
        // session state at call time.
        SessionSharedPrefs sessionSharedPrefs = SessionSharedPrefs.getInstance();
        String appVersion = sessionSharedPrefs.getAppVersion();
        String appId = sessionSharedPrefs.getApplicationId();
        String envQualifier = sessionSharedPrefs.getEnvironmentKey();
        String bundleId = sessionSharedPrefs.getCurrentBundleId();
        // The int version code becomes a string by concatenation, so 12 becomes "12".
        String bundleVersion = sessionSharedPrefs.getBundleVersionCode() + "";
        String bucket = sessionSharedPrefs.getBucket();
        boolean isFirstRequest = sessionSharedPrefs.isFirstRequest();
        String sdkMajorVersion = Utilities.getSDKMajorVersion();
        return bundleStoreServiceAPI.getMetadata(appVersion, appId, envQualifier, bundleId, bundleVersion, bucket, isFirstRequest, sdkMajorVersion);
    }
}
