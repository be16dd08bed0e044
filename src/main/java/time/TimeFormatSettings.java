package time;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/** The clock format that times are shown in: the device's 12 or 24 hour clock. */
public final class TimeFormatSettings {
    /** Told when the format changes. */
    public static final Signal<Event> onChange = new Signal<>();

    private TimeFormatSettings() {
    }

    public static TimeFormat getFormat() {
        // A new TimeFormat on each call, read from the device setting at that moment.
        return TimeFormat.getInstance();
    }
}
