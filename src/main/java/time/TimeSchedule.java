package time;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.time.Moment;

/**
 * A day's schedule of values by local hour: the value of the last entry at or before the moment's
 * hour (before the first entry, the day before's last one). {@link #onChange} is dispatched when
 * the moment moves into another value.
 */
public class TimeSchedule {
    private static final long HOUR_MS = 60L * 60 * 1000;
    private static final long DAY_MS = 24 * HOUR_MS;

    public final Signal<Event> onChange = new Signal<>();
    private List<ScheduleEntry> entries = new ArrayList<>();
    private Moment moment;
    private String value;
    private final EventListener<Event> momentListener = e -> update();

    /** The entries, in order of time. */
    public void setEntries(List<ScheduleEntry> entries) {
        this.entries = entries;
        update();
    }

    public void setMoment(Moment moment) {
        // The old moment's listener is removed, so that moment no longer drives this schedule.
        if (this.moment != null) {
            this.moment.onChange.remove(momentListener);
        }
        this.moment = moment;
        if (moment != null) {
            moment.onChange.add(momentListener);
        }
        update();
    }

    /** The value for the moment's hour; null without a moment or entries. */
    public String getValue() {
        return value;
    }

    public void dispose() {
        setMoment(null);
        onChange.removeAll();
    }

    private void update() {
        String v = computeValue();
        // Only a real change is dispatched, and null to null is no change.
        if (v == null ? value == null : v.equals(value)) return;
        value = v;
        onChange.dispatch(new Event("change"));
    }

    private String computeValue() {
        if (moment == null || entries.isEmpty()) return null;
        // Time of day in ms, kept in 0 to DAY_MS even for negative local times, so -1 hour gives
        // hour 23.
        long ms = ((moment.getLocalTime() % DAY_MS) + DAY_MS) % DAY_MS;
        float hour = ms / (float) HOUR_MS;
        // Starting from the last entry makes hours before the first entry take the day before's
        // last value.
        ScheduleEntry found = entries.get(entries.size() - 1);
        for (ScheduleEntry entry : entries) {
            // This relies on the entries being sorted by time, because it stops at the first entry
            // after the hour.
            if (entry.time > hour) break;
            found = entry;
        }
        return found.value;
    }
}
