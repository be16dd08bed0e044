package time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time helpers. Times are milliseconds; "local" times are GMT milliseconds shifted by the
 * location's time zone, given in hours, so their calendar fields are read in UTC. A time of 0 is
 * unset. Text timestamps are ISO 8601 in UTC, such as "2024-05-01T12:30:00Z".
 */
public final class TimeUtils {
    public static final long UNSET = 0L;
    public static final long DAY_MS = 86400000L;

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final String[] PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"};

    /** Minutes added to this device's clock to agree with the server's. */
    private static int gmtCorrectionMinutes;

    private TimeUtils() {
    }

    /** GMT now, corrected by the server's clock. */
    public static long now() {
        // The correction is in minutes, so 3 adds 180000 ms.
        return System.currentTimeMillis() + gmtCorrectionMinutes * 60000L;
    }

    public static int getGmtCorrectionMinutes() {
        return gmtCorrectionMinutes;
    }

    public static void setGmtCorrectionMinutes(int minutes) {
        gmtCorrectionMinutes = minutes;
    }

    public static boolean isUnset(long time) {
        return time == UNSET;
    }

    /**
     * The same test as isUnset, because 0 stands for no time.
     */
    public static boolean isNaN(long time) {
        return time == UNSET;
    }

    /** Parses an ISO 8601 UTC timestamp; null, empty or unreadable text gives {@link #UNSET}. */
    public static long parseTime(String text) {
        if (text == null || text.isEmpty()) return UNSET;
        // The pattern without milliseconds is tried first. Text with milliseconds fails it and
        // falls through to the second.
        for (String pattern : PATTERNS) {
            try {
                return format(pattern).parse(text).getTime();
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return UNSET;
    }

    /** Formats a GMT time as an ISO 8601 UTC timestamp; an unset time gives null. */
    public static String formatTime(long time) {
        if (isUnset(time)) return null;
        // Always written without milliseconds, so any are dropped.
        return format(PATTERNS[0]).format(time);
    }

    /** The GMT time's clock time ("HH:mm") in a zone of the offset in hours. */
    public static String formatInZone(long gmt, float timeZone) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The time is shifted by the offset, then printed in GMT: 12:00 GMT at zone 5.5 gives
        // "17:30".
        return format.format(gmt + getOffsetMillis(timeZone));
    }

    public static long parseTimestamp(String text) {
        return parseTime(text);
    }

    public static String formatTimestamp(long time) {
        return formatTime(time);
    }

    public static long getOffsetMillis(float timeZone) {
        // Hours to ms, rounded: 5.75 gives 20700000.
        return Math.round(timeZone * 3600000.0);
    }

    /** Local now at the time zone. */
    public static long getZonedNow(float timeZone) {
        return now() + getOffsetMillis(timeZone);
    }

    public static long toGmt(long localTime, float timeZone) {
        return localTime - getOffsetMillis(timeZone);
    }

    /** The local time at the time zone of a GMT time. */
    public static long toMillis(long gmt, float timeZone) {
        return gmt + getOffsetMillis(timeZone);
    }

    /** Compares two times, by their days alone when {@code byDay}: negative, 0 or positive. */
    public static int compare(long a, long b, boolean byDay) {
        return byDay ? compareDays(a, b) : Long.compare(a, b);
    }

    public static long getDayStart(long time) {
        // floorDiv puts times before 1970 in the right day, so -1 gives -86400000.
        return Math.floorDiv(time, DAY_MS) * DAY_MS;
    }

    /** The local start of today at the time zone. */
    public static long getTodayStart(float timeZone) {
        return getDayStart(getZonedNow(timeZone));
    }

    /** Hours since the start of the day, with the fraction. */
    public static float getHoursOfDay(long time) {
        // 90 minutes into a day gives 1.5.
        return (time - getDayStart(time)) / 3600000f;
    }

    /** Compares the days of two times: negative, 0 or positive. */
    public static int compareDays(long a, long b) {
        return Long.compare(Math.floorDiv(a, DAY_MS), Math.floorDiv(b, DAY_MS));
    }

    public static int getHour(long time) {
        return calendar(time).get(Calendar.HOUR_OF_DAY);
    }

    /** The month, 0 for January. */
    public static int getMonth(long time) {
        return calendar(time).get(Calendar.MONTH);
    }

    /** The day of the week, 1 for Sunday to 7 for Saturday. */
    public static int getDayOfWeek(long time) {
        return calendar(time).get(Calendar.DAY_OF_WEEK);
    }

    public static int getDayOfMonth(long time) {
        return calendar(time).get(Calendar.DAY_OF_MONTH);
    }

    private static Calendar calendar(long time) {
        // A UTC calendar, because local times are already shifted and their fields must not be
        // shifted again.
        Calendar c = Calendar.getInstance(UTC, Locale.US);
        c.setTimeInMillis(time);
        return c;
    }

    private static SimpleDateFormat format(String pattern) {
        // A new format for each call, because SimpleDateFormat is not thread-safe. Non-lenient
        // parsing refuses out-of-range fields.
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(UTC);
        f.setLenient(false);
        return f;
    }
}
