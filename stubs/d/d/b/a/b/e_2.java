/*
 * Stand-in for the metrics client (not served by any registry): only the members that
 * DCMMetricsConnector and ABSMetricsEvent call.
 */
package d.d.b.a.b;

/** Channel an event is recorded on. */
public enum e_2 {
    ANONYMOUS
}
