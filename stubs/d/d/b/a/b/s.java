/*
 * Stand-in for the metrics client (not served by any registry): only the members that
 * DCMMetricsConnector and ABSMetricsEvent call.
 */
package d.d.b.a.b;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records each event it is given, so a caller can read what was recorded. */
public final class s {
    public static final class Recorded {
        public final o event;
        public final y priority;
        public final e_2 channel;

        Recorded(o event, y priority, e_2 channel) {
            this.event = event;
            this.priority = priority;
            this.channel = channel;
        }
    }

    public final List<Recorded> recorded = new CopyOnWriteArrayList<>();

    public void a(o event, y priority, e_2 channel) {
        recorded.add(new Recorded(event, priority, channel));
    }
}
