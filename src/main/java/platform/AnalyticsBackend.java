package platform;

import java.util.Map;

/** Where analytics events and user properties go. */
public interface AnalyticsBackend {
    /**
     * Analytics passes the name and params through unchanged.
     */
    void logEvent(String name, Map<String, String> params);

    void setUserProperty(String name, String value);
}
