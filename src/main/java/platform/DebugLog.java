package platform;

/** Whether the debug log is kept. */
public class DebugLog {
    public static boolean enabled = false;
}
