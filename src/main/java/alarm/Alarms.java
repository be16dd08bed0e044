package alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import app.util.AlarmUtils;

import clockdata.ClockProvider;

import core.AppContext;

import deskclock.AlarmLog;

import java.util.ArrayList;
import java.util.List;

import yo.alarm.lib.AlarmStateManager;

/**
 * The alarm clock's alarms: the "alarms" table of the content provider at the authority that the
 * host sets on {@link ClockProvider}. Every change schedules the next enabled alarm with
 * AlarmManager; it fires through {@link AlarmStateManager}.
 */
public class Alarms {
    /** The intent extra with the id of the alarm that fires. */
    public static final String EXTRA_ALARM_ID = "alarm_id";

    public static Uri getContentUri() {
        // Built on each call from the authority currently set on ClockProvider.
        return Uri.parse("content://" + ClockProvider.getAuthority() + "/alarms");
    }

    /** Adds an alarm with the given column values and schedules the next alarm; returns its uri. */
    public static Uri addAlarm(ContentValues values) {
        Context context = AppContext.get().getContext();
        Uri uri = context.getContentResolver().insert(getContentUri(), values);
        AlarmLog.log("addAlarm: %s", uri);
        // A new alarm can be the one that rings next, so the schedule is redone.
        setNextAlert(context);
        return uri;
    }

    /** The ids of the alarms that the selection picks, in the order asked; none when no store answers. */
    public static List<Long> queryAlarms(ContentResolver resolver, String selection, String[] selectionArgs, String sortOrder) {
        List<Long> ids = new ArrayList<>();
        // The try closes the cursor on every path, the early return included.
        try (Cursor cursor = resolver.query(getContentUri(), new String[]{"_id"}, selection, selectionArgs, sortOrder)) {
            // A null cursor, when no provider answers, gives an empty list.
            if (cursor == null) {
                return ids;
            }
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        }
        return ids;
    }

    /** The alarms that the selection picks, earliest time of day first. */
    public static List<Alarm> getAlarms(Context context, String selection, String[] selectionArgs) {
        List<Alarm> alarms = new ArrayList<>();
        // Sorted by hour, then minutes, so alarms come earliest time of day first.
        try (Cursor cursor = context.getContentResolver().query(getContentUri(), Alarm.COLUMNS, selection, selectionArgs, "hour, minutes")) {
            if (cursor == null) return alarms;
            while (cursor.moveToNext()) {
                alarms.add(new Alarm(cursor));
            }
        }
        return alarms;
    }

    public static Alarm getAlarm(Context context, long id) {
        List<Alarm> alarms = getAlarms(context, "_id=?", new String[]{String.valueOf(id)});
        // Null when no alarm has the id.
        return alarms.isEmpty() ? null : alarms.get(0);
    }

    /** Changes the given columns of an alarm and schedules the next alarm. */
    public static void setAlarm(Context context, long id, ContentValues values) {
        context.getContentResolver().update(ContentUris.withAppendedId(getContentUri(), id), values, null, null);
        setNextAlert(context);
    }

    public static void enableAlarm(Context context, long id, boolean enabled) {
        AlarmLog.log("enableAlarm: id=%d enabled=%b", id, enabled);
        ContentValues values = new ContentValues();
        values.put("enabled", enabled ? 1 : 0);
        setAlarm(context, id, values);
    }

    public static void deleteAlarm(Context context, long id) {
        AlarmLog.log("deleteAlarm: id=%d", id);
        context.getContentResolver().delete(ContentUris.withAppendedId(getContentUri(), id), null, null);
        // The deleted alarm may be the scheduled one; rescheduling replaces or cancels it.
        setNextAlert(context);
    }

    /** What fires the alarm: a broadcast to AlarmStateManager. One at a time is scheduled. */
    private static PendingIntent createFireIntent(Context context, long id) {
        Intent intent = new Intent(context, AlarmStateManager.class);
        intent.putExtra(EXTRA_ALARM_ID, id);
        // Every fire intent has request code 0 and the same component, so all match as one
        // PendingIntent. FLAG_UPDATE_CURRENT swaps in the new id, and only one alarm is ever
        // scheduled.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Schedules the enabled alarm that rings first with AlarmManager, exactly when the device
     * allows it; with no enabled alarm the scheduled one is cancelled.
     */
    public static void setNextAlert(Context context) {
        // One now for all alarms, so their next times compare against the same moment.
        long now = System.currentTimeMillis();
        Alarm next = null;
        // Long.MAX_VALUE, so the first enabled alarm always beats it.
        long nextTime = Long.MAX_VALUE;
        for (Alarm alarm : getAlarms(context, "enabled=1", null)) {
            long time = alarm.getNextTime(now);
            // Strictly less: on a tie the alarm read first, the earlier time of day, stays.
            if (time < nextTime) {
                next = alarm;
                nextTime = time;
            }
        }
        if (next == null) {
            AlarmLog.log("setNextAlert: none");
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Id -1 still matches the scheduled intent, since PendingIntent matching ignores
            // extras. This cancels whichever alarm was set.
            alarmManager.cancel(createFireIntent(context, -1));
            return;
        }
        AlarmLog.log("setNextAlert: id=%d at %d", next.id, nextTime);
        PendingIntent intent = createFireIntent(context, next.id);
        // When AlarmUtils reports exact alarms not allowed, the while-idle setter is used instead.
        if (AlarmUtils.isExactAlarmAllowed(context)) {
            AlarmUtils.setExactAlarm(context, nextTime, intent);
        } else {
            AlarmUtils.setExactAlarmWhileIdle(context, nextTime, intent);
        }
    }
}
