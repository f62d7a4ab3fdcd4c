/*
 * Static helpers for the bundle store: filling metric maps from the saved session, parsing version
 * strings with regexes, describing network state, reading streams into bytes, sending in-app
 * broadcasts and writing debug-only logs. The metric, log and error helpers read through
 * SessionSharedPrefs.getInstance(), so SessionSharedPrefs.setInstance must have run first. Checked
 * exceptions from stream reads and version parsing leave through sneakyThrow, so methods with no
 * throws clause can still raise IOException or Exception.
 */
package com.amazon.amazonbundlestoreandroid.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.amazonbundlestoreandroid.BuildConfig;
import com.amazon.amazonbundlestoreandroid.Constants.Constants.Tags;
import com.amazon.amazonbundlestoreandroid.metrics.ABSMetricsConstants.EventConstants;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utilities {

    /**
     * Writes into the caller's map, overwriting these keys, and returns that same map, so the map
     * must be mutable. The env id may be null, and with no bucket stored the bucket is a fresh
     * random number.
     */
    public static Map<String, Object> addCommonAttributes(Map<String, Object> metricData) {
        SessionSharedPrefs preferences = SessionSharedPrefs.getInstance();

        metricData.put(EventConstants.APP_VERSION, preferences.getAppVersion());
        metricData.put(EventConstants.BUNDLE_ID, preferences.getCurrentBundleId());
        metricData.put(EventConstants.APP_ID, preferences.getApplicationId());
        metricData.put(EventConstants.ENV_ID, preferences.getEnvironmentKey());
        metricData.put(EventConstants.BUNDLE_VERSION, preferences.getBundleVersionCode());
        metricData.put(EventConstants.BUCKET, preferences.getBucket());
        metricData.put(EventConstants.DEVICE_ID, preferences.getDeviceId());
        metricData.put(EventConstants.OS_VERSION, Build.VERSION.SDK_INT);
        metricData.put(EventConstants.PLATFORM, "Android");

        return metricData;
    }

    public static String getSDKMajorVersion() {
        // Ex string format: 1.0.3939.0
        String version = getMatchedString(BuildConfig.SDK_VERSION, "^([0-9]+\\.[0-9]+)"); //Should contain only major and minor version
        // Example: "1.0.3939.0" gives group 1 "1.0". A version without leading digits.digits gives
        // null and so "2.0".
        return TextUtils.isEmpty(version) ? "2.0" : version;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // False both when there is no active network and when one exists but is not connected.
            return networkInfo != null && networkInfo.isConnected();
        } else {
            return false;
        }
    }

    // Read failures propagate to the caller without being declared
    public static byte[] convertToByteArray(InputStream inputStream) {

        byte[] bytes = null;

        try {

            // Reads in BUF_SIZE chunks until read returns -1, so an empty stream gives an empty
            // array. The stream is not closed here and remains the caller's to close.
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

            byte[] buffer = new byte[BUF_SIZE];

            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            bytes = byteBuffer.toByteArray();
        } catch (IOException e) {
            // Rethrows the original IOException unchanged; the throw keyword only tells the
            // compiler this path ends.
            throw sneakyThrow(e);
        }
        return bytes;
    }

    public static void closeQuietly(Closeable closeable) {
        // Only IOException is swallowed, with nothing logged; other exceptions from close still
        // propagate, unlike StreamUtil.finallyClose.
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
        }
    }

    public static void sendLocalBroadcast(Context context, String data, Bundle extras) {
        // The action string reaches only receivers registered with LocalBroadcastManager in this
        // process.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        Intent i = new Intent(data);
        i.putExtras(extras);
        manager.sendBroadcast(i);
    }

    public static String stripVersionName(String versionName) {
        // Here we must strip off any non-Semver compliant metadata that might be appended to the given version name of the host app
        String version = "";
        String regex = "^([0-9]+\\.[0-9]+\\.[0-9]+)(\\..*|(?!.))";
        if (versionName.matches(regex)) {
            version = getMatchedString(versionName, "^([0-9]+\\.[0-9]+\\.[0-9]+)");
            if (TextUtils.isEmpty(version)) {
                throw sneakyThrow(new Exception("Version name does not start with Semver version"));
            }
        } else {
            // A non-matching name raises a checked Exception even though none is declared; a null
            // versionName throws NullPointerException at matches.
            throw sneakyThrow(new Exception("Version name does not start with Semver version"));
        }

        return version;
    }

    public static String getMatchedString(String input, String regex) {
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(input);
        // find takes the first match anywhere, so the leading ^ in the callers' patterns ties them
        // to the start. The regex needs a capturing group 1; null is returned when nothing
        // matches.
        if (m.find())
            return m.group(1);
        else
            return null;
    }

    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                // Only mobile connections are mapped to a generation through TelephonyManager. Any
                // other type returns the type name reported by NetworkInfo.
                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    TelephonyManager tm = (TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        switch (tm.getNetworkType()) {
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                                return "2G";
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                                return "3G";
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                return "4G";
                            // Any network type not listed above is reported as "Unknown".
                            default:
                                return "Unknown";
                        }
                    } else {
                        // A missing TelephonyManager, active network or ConnectivityManager each
                        // report "NO_NETWORK".
                        return "NO_NETWORK";
                    }

                } else {
                    return activeNetwork.getTypeName(); //MOBILE, WIFI, WIMAX, ETHERNET, BLUETOOTH or other
                }
            } else
                return "NO_NETWORK";
        } else
            return "NO_NETWORK";
    }

    /**
     * Read chunk size for convertToByteArray, in bytes.
     */
    public static final int BUF_SIZE = 4096;
    public static String getBucket(){
        // Math.random() lies in [0, 1), so the result is "0" to "99"; e.g. 0.537 * 100 = 53.7,
        // which truncates to "53".
        return "" + (int)(Math.random()*100);
    }

    public static void printError(String errorMessage, Throwable t){
        printError(Tags.DEFAULT, errorMessage, t);
    }

    public static void printLog(String logMessage){
        printLog(Tags.DEFAULT, logMessage);
    }

    public static void printLog(String logTag, String logMessage) {
        // Logs nothing unless the saved debug flag is on.
        if(SessionSharedPrefs.getInstance().shouldRunInDebug()) {
            int maxLogSize = 3000;
            // Long messages are split into 3000-character pieces so each Log.i entry stays under
            // logcat's entry size limit. Example: 7000 chars log as 0–3000, 3000–6000 and
            // 6000–7000. A message of exactly 3000 goes through the loop as one piece.
            if (logMessage.length() < maxLogSize) {
                Log.i(logTag, logMessage);
            } else {
                int length = logMessage.length();
                for (int i = 0; i < length; i += maxLogSize) {
                    if (i + maxLogSize < length)
                        Log.i(logTag, logMessage.substring(i, i + maxLogSize));
                    else
                        Log.i(logTag, logMessage.substring(i, length));
                }
            }
        }
    }

    public static void printError(String tag, String errorMessage, Throwable t) {
        // Gated on the same debug flag as printLog; the stack trace goes out as a second entry.
        if(SessionSharedPrefs.getInstance().shouldRunInDebug()) {
            Log.e(tag, errorMessage);
            Log.e(tag, Log.getStackTraceString(t));
        }
    }

    public static String getBaseUrl(String url) {
        Uri uri = Uri.parse(url);

        return uri != null ? uri.getScheme() + "://" + uri.getHost() + uri.getPath() : "";
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call, and the cast is erased, so the checked
        // exception is thrown as it is while the compiler asks for no throws clause. The
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

}
