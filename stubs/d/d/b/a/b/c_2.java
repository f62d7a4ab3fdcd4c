/*
 * Stand-in for the metrics client (not served by any registry): only the members that
 * DCMMetricsConnector and ABSMetricsEvent call.
 */
package d.d.b.a.b;

import android.content.Context;

import java.util.Map;

/** Entry point: the process-wide metrics instance and its global settings. */
public final class c_2 {
    private static final s METRICS = new s();
    public static Map<String, String> configuration;
    public static Object oAuthHelper;
    public static String deviceType;
    public static String deviceId;

    public static s a(Context context) {
        return METRICS;
    }

    public static void a(Map<String, String> metricsConfiguration) {
        configuration = metricsConfiguration;
    }

    public static void a(Context context, Object helper) {
        oAuthHelper = helper;
    }

    public static void b(Context context, String type) {
        deviceType = type;
    }

    public static void a(Context context, String id) {
        deviceId = id;
    }
}
