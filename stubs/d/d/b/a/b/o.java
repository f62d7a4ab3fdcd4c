/*
 * Stand-in for the metrics client (not served by any registry): only the members that
 * DCMMetricsConnector and ABSMetricsEvent call.
 */
package d.d.b.a.b;

/** A metric event: string, counter and timer entries. */
public interface o {
    void a(String name, String value);

    void b(String name, double value);

    void c(String name, double value);
}
