package platform;

import core.Logger;

/** The debug log: kept while {@link #enabled}; with {@link #debug}, also the messages of {@link #log}. */
public class DebugLog {
    public static boolean enabled = false;
    public static boolean debug = false;

    public static void log(String tag, String format, Object... args) {
        // The format runs only when both flags are on, so disabled logging costs nothing.
        if (enabled && debug) Logger.log(tag, String.format(format, args));
    }

    public static void warn(String tag, String message) {
        // Warnings need only enabled, not debug.
        if (enabled) Logger.warn(tag + ": " + message);
    }
}
