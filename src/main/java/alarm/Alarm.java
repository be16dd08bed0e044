package alarm;

import android.database.Cursor;

import java.util.Calendar;

/**
 * One alarm of the store. daysOfWeek is a bitmask, bit 0 for Monday to bit 6 for Sunday; 0 rings
 * once.
 */
public class Alarm {
    public static final String[] COLUMNS = {"_id", "hour", "minutes", "daysofweek", "enabled", "vibrate", "label", "ringtone", "delete_after_use"};

    public long id;
    public int hour;
    public int minutes;
    public int daysOfWeek;
    public boolean enabled;
    public String label;
    public String ringtone;
    public boolean deleteAfterUse;

    /** The alarm at the cursor's row, read in the order of COLUMNS. */
    public Alarm(Cursor cursor) {
        id = cursor.getLong(0);
        hour = cursor.getInt(1);
        minutes = cursor.getInt(2);
        daysOfWeek = cursor.getInt(3);
        // Stored as 0 or 1; any other value reads as disabled.
        enabled = cursor.getInt(4) == 1;
        label = cursor.getString(6);
        ringtone = cursor.getString(7);
        deleteAfterUse = cursor.getInt(8) == 1;
    }

    public boolean isRepeating() {
        return daysOfWeek != 0;
    }

    /**
     * The next time the alarm rings after now: today at its time if that is still ahead, else the
     * next day, moved on to the first day that its days allow.
     */
    public long getNextTime(long now) {
        // The calendar is in the default time zone, so hour and minutes are local time.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // At the alarm's exact minute, now counts as passed and the alarm moves to the next day.
        if (c.getTimeInMillis() <= now) c.add(Calendar.DAY_OF_YEAR, 1);
        if (daysOfWeek != 0) {
            // Calendar counts Sunday as 1, the mask has Monday at bit 0
            while ((daysOfWeek & (1 << ((c.get(Calendar.DAY_OF_WEEK) + 5) % 7))) == 0) {
                c.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
        return c.getTimeInMillis();
    }
}
