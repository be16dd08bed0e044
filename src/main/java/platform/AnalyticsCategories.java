package platform;

/** The categories under which analytics events are logged, with the event's name as a parameter. */
public final class AnalyticsCategories {
    /** A user's action, such as a button press or a gesture. */
    public static final String CATEGORY_ACTION = "action";

    /**
     * Private: the class only holds constants.
     */
    private AnalyticsCategories() {
    }
}
