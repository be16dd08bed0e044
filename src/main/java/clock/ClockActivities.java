package clock;

/** The activities the alarm module opens. */
public class ClockActivities {
    private static Class<?> mainActivity;

    public static void setMainActivity(Class<?> activity) {
        mainActivity = activity;
    }

    /** The app's main activity, which an alarm notification opens. */
    public static Class<?> getMainActivity() {
        // Null until setMainActivity is called.
        return mainActivity;
    }
}
