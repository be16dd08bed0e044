package dates;

/** Writes a date from its parts in the order of a language. */
public final class DateFormatter {
    private DateFormatter() {
    }

    /** "Mon, Dec 14" in English; "Mon, 14 Dec" in the languages that put the day first. */
    public static String format(String weekDay, String month, String dayNum, String language) {
        // Only exactly "en" puts the month first; null or any other code puts the day first.
        if ("en".equals(language)) return weekDay + ", " + month + " " + dayNum;
        return weekDay + ", " + dayNum + " " + month;
    }
}
