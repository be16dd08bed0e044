package yo.alarm.lib;

import alarm.Alarm;
import alarm.Alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;

import androidx.core.content.ContextCompat;

import clock.TaskExecutor;

import deskclock.AlarmLog;

import java.util.Calendar;

/**
 * The alarm module's state changes: AlarmManager's broadcast when an alarm is due. It runs through
 * the host's executor and is logged as an event; the alarm rings in AlarmService, which is handed
 * the ringtone and what its notification shows (the alarm's time and label); an alarm that
 * rings once is turned off (or deleted when asked), and the next alarm is scheduled.
 */
public class AlarmStateManager extends BroadcastReceiver {
    public static TaskExecutor taskExecutor;
    public static boolean debug = false;
    public static EventLogger eventLogger;

    /** Logs an alarm event: category, event and its parameters. */
    public interface EventLogger {
        void log(String category, String event, String params);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 when the extra is missing.
        long id = intent.getLongExtra(Alarms.EXTRA_ALARM_ID, -1);
        // The work runs after onReceive returns, so it gets the application context, which
        // outlives the receiver's.
        Context app = context.getApplicationContext();
        // goAsync keeps the broadcast alive until finish(), so the executor's work can end first.
        // The finally releases it even when fire throws.
        PendingResult result = goAsync();
        taskExecutor.execute(() -> {
            try {
                fire(app, id);
            } finally {
                result.finish();
            }
        });
    }

    private static void fire(Context context, long id) {
        Alarm alarm = Alarms.getAlarm(context, id);
        if (debug) AlarmLog.log("fire: id=%d found=%b", id, alarm != null);
        // An alarm that no longer exists rings nothing, but the next alert is still scheduled.
        if (alarm == null) {
            Alarms.setNextAlert(context);
            return;
        }
        if (eventLogger != null) eventLogger.log("alarm", "fire", alarm.isRepeating() ? "repeating" : "once");
        // Today's date with the alarm's hour and minute. Only its time of day is formatted, so the
        // date does not matter.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, alarm.hour);
        time.set(Calendar.MINUTE, alarm.minutes);
        // A foreground service start: the service has to call startForeground promptly.
        ContextCompat.startForegroundService(context, new Intent(context, AlarmService.class)
                .putExtra(AlarmService.EXTRA_RINGTONE, alarm.ringtone)
                .putExtra(AlarmService.EXTRA_TIME, DateFormat.getTimeFormat(context).format(time.getTime()))
                .putExtra(AlarmService.EXTRA_LABEL, alarm.label));
        // A repeating alarm stays on, and only its next occurrence is set here.
        if (alarm.isRepeating()) {
            Alarms.setNextAlert(context);
        } else if (alarm.deleteAfterUse) {
            Alarms.deleteAlarm(context, id);
        } else {
            Alarms.enableAlarm(context, id, false);
        }
    }
}
