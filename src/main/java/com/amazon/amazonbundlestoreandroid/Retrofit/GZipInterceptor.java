/*
 * Asks every request for gzip and unpacks gzip responses itself. Because Accept-Encoding is set
 * explicitly, OkHttp leaves decompression to the caller. intercept therefore reads the whole
 * compressed body, inflates it into memory and swaps it in, keeping the original content type.
 */
package com.amazon.amazonbundlestoreandroid.Retrofit;

import com.amazon.amazonbundlestoreandroid.util.Utilities;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class GZipInterceptor implements Interceptor {

    /**
     * Builds an unchanged copy of the chain's current request.
     */
    private Request getNewRequest(Interceptor.Chain chain){
        Request originalRequest = chain.request();
        Request.Builder builder = originalRequest.newBuilder();
        return builder.build();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request newRequest = getNewRequest(chain);

        Headers header = newRequest.headers();
        Headers.Builder newHeaderBuilder = header.newBuilder();
        // add appends a value rather than replacing one, so an Accept-Encoding header already on
        // the request is kept alongside this one.
        newHeaderBuilder.add(RetrofitConstants.HeaderConstants.ACCEPT_ENCODING, RetrofitConstants.HeaderConstants.GZIP);
        header = newHeaderBuilder.build();

        Request request = newRequest.newBuilder()
                .headers(header)
                .build();
        Response response = chain.proceed(request);
        // The check ignores case and applies only when the server reports gzip; other responses
        // pass through untouched.
        if (RetrofitConstants.HeaderConstants.GZIP.equalsIgnoreCase(response.header(RetrofitConstants.HeaderConstants.CONTENT_ENCODING))) {
            GZIPInputStream gis = new GZIPInputStream(response.body().byteStream());
            // The whole body is read into a byte array, so memory use grows with the uncompressed
            // size.
            byte[] resultNew = Utilities.convertToByteArray(gis);

            ResponseBody body = ResponseBody.create(response.body().contentType(), resultNew);
            response = response.newBuilder().body(body).build();
        }
        return response;
    }
}
