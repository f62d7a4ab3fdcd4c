/*
 * Stand-in for the metrics client (not served by any registry): only the members that
 * DCMMetricsConnector and ABSMetricsEvent call.
 */
package d.d.b.a.b;

/** Kind of metric event. */
public enum p {
    AGGREGATING
}
