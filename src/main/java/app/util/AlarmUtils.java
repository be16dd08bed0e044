/*
 * Schedules wall-clock wake-up alarms through AlarmManager, choosing the call each Android version
 * provides, and reports whether exact alarms are permitted.
 */
package app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class AlarmUtils {

    public static boolean isExactAlarmAllowed(Context context) {
        // Below Android 12 (S), exact alarms need no special grant, so this returns true there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return alarmManager.canScheduleExactAlarms();
    }

    public static void setExactAlarm(Context context, long timeMs, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From API 23 the exact alarm also fires in idle mode; otherwise setExact is used when
        // UrlOpener.isKitKat() is true, and plain inexact set when it is not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMs, pendingIntent);
        }
        else if (UrlOpener.isKitKat()) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeMs, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeMs, pendingIntent);
        }
    }

    public static void setExactAlarmWhileIdle(Context context, long timeMs, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From API 31 this uses setAndAllowWhileIdle, which is not exact, and returns; on earlier
        // versions it falls through to setExactAlarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMs, pendingIntent);
            return;
        }
        setExactAlarm(context, timeMs, pendingIntent);
    }

}
