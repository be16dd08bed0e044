package yo.alarm.lib;

import clock.TaskExecutor;

/** The alarm module's state changes: they run through the host's executor and are logged as events. */
public class AlarmStateManager {
    public static TaskExecutor taskExecutor;
    public static boolean debug = false;
    public static EventLogger eventLogger;

    /** Logs an alarm event: category, event and its parameters. */
    public interface EventLogger {
        void log(String category, String event, String params);
    }
}
