package platform;

import java.util.Map;

/** Analytics events and user properties, sent to the backend the host sets; dropped before that. */
public class Analytics {
    /**
     * Null until the host sets one; earlier events are dropped, not queued.
     */
    private static AnalyticsBackend backend;

    public static void setBackend(AnalyticsBackend value) {
        backend = value;
    }

    public static void logEvent(String name, Map<String, String> params) {
        if (backend != null) backend.logEvent(name, params);
    }

    public static void setUserProperty(String name, String value) {
        if (backend != null) backend.setUserProperty(name, value);
    }
}
