/*
 * Stand-in for the metrics client (not served by any registry): only the members that
 * DCMMetricsConnector and ABSMetricsEvent call.
 */
package d.d.b.a.b.f0;

import d.d.b.a.b.o;
import d.d.b.a.b.p;

import java.util.LinkedHashMap;
import java.util.Map;

/** A metric event of a program (service) and a source (component). */
public class b_2 implements o {
    public final String program;
    public final String source;
    public final p type;
    public final boolean flag;
    public final Map<String, String> strings = new LinkedHashMap<>();
    public final Map<String, Double> counters = new LinkedHashMap<>();
    public final Map<String, Double> timers = new LinkedHashMap<>();

    public b_2(String program, String source, p type, boolean flag) {
        this.program = program;
        this.source = source;
        this.type = type;
        this.flag = flag;
    }

    @Override
    public void a(String name, String value) {
        strings.put(name, value);
    }

    @Override
    public void b(String name, double value) {
        counters.put(name, value);
    }

    @Override
    public void c(String name, double value) {
        timers.put(name, value);
    }
}
