package com.amazon.amazonbundlestoreandroid.metrics;

import d.d.b.a.b.y;

import java.util.Map;

/**
 * A single metrics event. It holds custom, counter and timer maps that a connector copies into the
 * platform event, and any of the maps may be null.
 */
public class ABSMetricsEvent {
    public String eventName;
    public Map<String, Object> customEntries;
    public Map<String, Double> counterEntries;
    public Map<String, Double> timerEntries;
    /**
     * Events are sent at HIGH priority unless setPriority changes it.
     */
    public y priority = y.HIGH;
    public String componentName;
    public long eventDate;

    /**
     * Construct an MetricEvent object based on the specified component/class name.
     *
     * @param eventName     The name of the event you are currently dispatching.
     * @param componentName The name of the component that is dispatching this metrics event.
     */
    public ABSMetricsEvent(String eventName, String componentName) {
        this.eventName = eventName;
        this.componentName = componentName;
        // The timestamp is taken when the event is built, not when it is recorded.
        this.eventDate = System.currentTimeMillis();
    }

    /**
     * Return a MetricEvent's component name.
     *
     * @return The name of the component that is dispatching this metrics event.
     */
    public String getComponentName() {
        // The component name is expanded with the event attributes so that they appear in the name
        // itself. An example is "Updater@eventName:updateFailed@appId:...". Missing map values
        // print as "null".
        StringBuilder componentName = new StringBuilder(this.componentName);
        // When there are no custom entries, the plain component name is returned.
        if (customEntries != null) {
            componentName.append("@").append("eventName").append(":").append(eventName);
            componentName.append("@").append("appId").append(":").append(customEntries.get(ABSMetricsConstants.EventConstants.APP_ID));
            componentName.append("@").append("envId").append(":").append(customEntries.get(ABSMetricsConstants.EventConstants.ENV_ID));
            componentName.append("@").append("bundleId").append(":").append(customEntries.get(ABSMetricsConstants.EventConstants.BUNDLE_ID));
            componentName.append("@").append("bundleVersion").append(":").append(customEntries.get(ABSMetricsConstants.EventConstants.BUNDLE_VERSION));

            // Error type and message are appended only for failure events, which are the ones that
            // set Type.
            if (customEntries.get(ABSMetricsConstants.EventConstants.TYPE) != null) {
                // Add failure metrics
                componentName.append("@").append("errorType").append(":").append(customEntries.get(ABSMetricsConstants.EventConstants.TYPE));
                componentName.append("@").append("errorMessage").append(":").append(customEntries.get(ABSMetricsConstants.EventConstants.ERROR_MESSAGE));
            }
        }

        return componentName.toString();
    }

    /**
     * The priority to be sent with this metric event.
     *
     * @return priority
     */
    public y getPriority() {
        return priority;
    }

    /**
     * Retrieve the event date that was set in the constructor.
     *
     * @return event date as a long.
     */
    public long getEventDate() {
        return eventDate;
    }

    /**
     * Return the Metrics Event name.
     *
     * @return Event name.
     */
    public String getEventName() {
        return eventName;
    }

    /**
     * Set the map of custom name->value pairs for the current metrics event.
     */
    public void setCustomEntries(Map<String, Object> custom) {
        customEntries = custom;
    }

    /**
     * Return the Metric Entries for the current Metrics Event.
     *
     * @return a map of metrics entries.
     */
    public Map<String, Object> getCustomEntries() {
        return customEntries;
    }

    /**
     * Return a Metrics Event's counter entries.
     *
     * @return event's counter entries.
     */
    public Map<String, Double> getCounterEntries() {
        return counterEntries;
    }

    /**
     * Return a Metrics Event's timer entries.
     *
     * @return event's timer entries.
     */
    public Map<String, Double> getTimerEntries() {
        return timerEntries;
    }

    /**
     * Set the priority of this metric event.
     *
     * @param priority the priority to send the event with
     * @return this event
     */
    public ABSMetricsEvent setPriority(y priority) {
        this.priority = priority;
        return this;
    }

    /**
     * Set the map of counter name-> double value pairs for the current metrics event.
     */
    public ABSMetricsEvent setCounterEntries(Map<String, Double> counterEntries) {
        this.counterEntries = counterEntries;
        return this;
    }

    /**
     * Set the map of timer name-> double value pairs for the current metrics event.
     */
    public ABSMetricsEvent setTimerEntries(Map<String, Double> timerEntries) {
        this.timerEntries = timerEntries;
        return this;
    }

    private String mapToString(Map map) {
        StringBuilder stringBuilder = new StringBuilder();
        // A null map produces an empty string, so toString works before any entries are set.
        if (map != null) {
            for (Object s : map.keySet()) {
                stringBuilder.append(s)
                        .append("=")
                        .append(map.get(s))
                        .append("\n");
            }
        }
        return stringBuilder.toString();
    }

    @Override
    public String toString() {
        return
                eventName + "\n"
                        + mapToString(customEntries)
                        + mapToString(counterEntries)
                        + mapToString(timerEntries)
                        + "\n" + getComponentName();
    }
}
