package time;

import android.text.format.DateFormat;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import core.AppContext;

/** Formats local times (local time as if it were GMT) as the device's 12 or 24 hour clock does. */
public class TimeFormat {
    private final boolean is24Hour;

    public TimeFormat(boolean is24Hour) {
        this.is24Hour = is24Hour;
    }

    /** The week days' short names in the locale, Sunday first. */
    public static List<String> getWeekDayNames() {
        String[] names = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        // getShortWeekdays is 1-based with an empty slot 0. Calendar.SUNDAY is 1, so this keeps
        // the seven names.
        return Arrays.asList(names).subList(Calendar.SUNDAY, Calendar.SATURDAY + 1);
    }

    /** The months' short names in the locale, January first. */
    public static List<String> getShortMonthNames() {
        // getShortMonths has a thirteenth, empty entry for calendars with one, and only the first
        // 12 are kept.
        return Arrays.asList(new DateFormatSymbols(Locale.getDefault()).getShortMonths()).subList(0, 12);
    }

    /** A day's short title in the language, such as "Mon 14". */
    public static String format(long localDay, String language) {
        SimpleDateFormat format = new SimpleDateFormat("EEE d", new Locale(language));
        // GMT, so the local time prints as given and is not shifted into the device's zone.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(localDay));
    }

    /** The device's format. */
    public static TimeFormat getInstance() {
        // The device setting is read on each call, so a change shows up in the next instance.
        return new TimeFormat(DateFormat.is24HourFormat(AppContext.get().getContext()));
    }

    public boolean is24Hour() {
        return is24Hour;
    }

    public String formatTime(long localTime) {
        return formatTime(localTime, false, true);
    }

    /** "14:05", or "2:05 PM" on a 12 hour clock, with the seconds and the AM/PM period if asked. */
    public String formatTime(long localTime, boolean withSeconds, boolean withPeriod) {
        // A 12 hour clock with seconds and period gives "h:mm:ss a", such as "2:05:09 PM". The
        // period is never shown on a 24 hour clock.
        String pattern = (is24Hour ? "H:mm" : "h:mm") + (withSeconds ? ":ss" : "") + (!is24Hour && withPeriod ? " a" : "");
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(localTime));
    }
}
