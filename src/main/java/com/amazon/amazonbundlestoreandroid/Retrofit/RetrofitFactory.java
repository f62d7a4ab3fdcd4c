/*
 * Builds one shared Retrofit client for the bundle store API and hands it out through getInstance.
 * The OkHttp client gets 20-second timeouts, the gzip interceptor and, in debug mode, full request
 * and response logging. The base URL is fixed when the instance is built, either from a system
 * property or from the application id and build environment. SessionSharedPrefs must therefore be
 * ready before the first getInstance call.
 */
package com.amazon.amazonbundlestoreandroid.Retrofit;

import com.amazon.amazonbundlestoreandroid.BuildConfig;
import com.amazon.amazonbundlestoreandroid.util.SessionSharedPrefs;
import com.amazon.amazonbundlestoreandroid.util.Utilities;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitFactory {

    public static RetrofitFactory apiFactory;
    public final BundleStoreApi bundleStoreApi;
    public final Retrofit retrofit;
    public final OkHttpClient okHttpClient;

    public RetrofitFactory() {
        okHttpClient = getOkHttpClient(20);

        // The environment is always BuildConfig.ENV_NAME, and the application id is read only once,
        // when the instance is created. The system property, when set, points the client at another
        // server.
        String baseUrl = System.getProperty(RetrofitConstants.BASE_URL_PROPERTY, String.format(RetrofitConstants.BASE_URL,
                SessionSharedPrefs.getInstance().getApplicationId(), BuildConfig.ENV_NAME));
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();
        bundleStoreApi = retrofit.create(BundleStoreApi.class);
    }

    /**
     * Double-checked locking. The unsynchronized check skips the lock once the instance exists,
     * and the second check inside the lock stops two threads that race on first use from both
     * building one.
     */
    public static RetrofitFactory getInstance() {
        if (null == apiFactory) {
            synchronized (RetrofitFactory.class) {
                if (null == apiFactory) {
                    apiFactory = new RetrofitFactory();
                }
            }
        }
        return apiFactory;
    }

    public BundleStoreApi getBundleStoreApi() {
        return this.bundleStoreApi;
    }

    public OkHttpClient getOkHttpClient() {
        return this.okHttpClient;
    }

    public Retrofit getRetrofit() {
        return this.retrofit;
    }

    /**
     * The same limit applies separately to connecting, reading and writing.
     */
    private OkHttpClient getOkHttpClient(Integer timeOutInSeconds) {
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                .readTimeout(timeOutInSeconds, TimeUnit.SECONDS)
                .writeTimeout(timeOutInSeconds, TimeUnit.SECONDS)
                .connectTimeout(timeOutInSeconds, TimeUnit.SECONDS);

        /* Zip Request*/
        okHttpClientBuilder.addInterceptor(new GZipInterceptor());

        // Added after GZipInterceptor, so as the inner application interceptor it sees the request
        // with the gzip header, and the response before it is inflated. BODY level logs headers
        // and bodies.
        if (SessionSharedPrefs.getInstance().shouldRunInDebug()) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

            okHttpClientBuilder.addInterceptor(loggingInterceptor);
        }
        return enableTls12(okHttpClientBuilder).build();
    }


    /**
     * Returns the builder as given, with no change to its TLS settings.
     */
    public static OkHttpClient.Builder enableTls12(OkHttpClient.Builder client) {
        return client;
    }

    /**
     * Loads the platform's default trust managers, where a null KeyStore selects the system store.
     * It requires exactly one X509TrustManager, and otherwise logs and throws
     * IllegalStateException.
     */
    public static X509TrustManager getTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory
                .getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            IllegalStateException illegalStateException = new IllegalStateException("Unexpected default trust managers:"
                    + Arrays.toString(trustManagers));
            Utilities.printError("[ABS Exception] Unexpected default trust managers:"
                    + Arrays.toString(trustManagers), illegalStateException);
            throw illegalStateException;
        }

        return (X509TrustManager) trustManagers[0];
    }
}
