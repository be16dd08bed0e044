package deskclock;

import core.Logger;

/** The alarm clock's log, tagged "AlarmClock". */
public class AlarmLog {
    public static void log(String format, Object... args) {
        // The arguments are passed on as an array, so the format sees them one by one.
        Logger.logFormat("AlarmClock", format, args);
    }
}
