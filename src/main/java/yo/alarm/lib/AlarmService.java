package yo.alarm.lib;

import clock.TaskExecutor;

/** The alarm module's service: the host gives it the executor its tasks run through. */
public class AlarmService {
    public static TaskExecutor taskExecutor;
    public static boolean debug = false;
}
