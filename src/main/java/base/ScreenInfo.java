package base;

/** The state of the app's screens: whether one is active, and whether background work is off. */
public class ScreenInfo {
    /** When true, no widget, alert or notification work is scheduled in the background. */
    public static boolean backgroundWorkDisabled = false;

    /**
     * Process-wide; false until an activity sets it.
     */
    private static boolean active = false;

    /** Set when an activity of the app is made. */
    public static void setActive(boolean value) {
        active = value;
    }

    public static boolean isActive() {
        return active;
    }
}
