package com.amazon.amazonbundlestoreandroid.Retrofit;

public class RetrofitConstants {

    public class ApiStatusAndMessage {

        public static final String ERROR = "error";
    }

    public class HeaderConstants {
        public static final String BUCKET = "bucket";
        public static final String ACCEPT_ENCODING = "Accept-Encoding";
        public static final String GZIP = "gzip";
        /**
         * Lowercase is fine because OkHttp header lookup ignores case.
         */
        public static final String CONTENT_ENCODING = "content-encoding";
    }

    // Filled with the application id and the environment
    public static final String BASE_URL = "https://%s.%s.bundlestore.example";
    // System property that overrides BASE_URL, for example "http://127.0.0.1:8080/"
    public static final String BASE_URL_PROPERTY = "amazonbundlestore.baseUrl";
}
