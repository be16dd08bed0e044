package time;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.time.Moment;
import timer.DelayTimer;

/**
 * Tells {@link #onChange} when the local date of a moment changes: the moment is moved to another
 * day, or a live moment passes midnight (checked each minute).
 */
public class DateChangeMonitor {
    public final Signal<Event> onChange = new Signal<>();

    private final Moment moment;
    /**
     * The check runs once a minute, so a midnight crossing is told up to a minute late.
     */
    private final DelayTimer timer = new DelayTimer(60000);
    private long dayStart;
    private final EventListener<Object> check = e -> check();

    public DateChangeMonitor(Moment moment) {
        this.moment = moment;
        // The current day is taken first, so a check only fires on a real change of day.
        dayStart = moment.getDayStart();
        moment.onChange.add(check);
        timer.onTick.add(check);
        timer.start();
    }

    private void check() {
        long value = moment.getDayStart();
        if (value == dayStart) return;
        dayStart = value;
        onChange.dispatch(new Event("dateChange"));
    }

    public void dispose() {
        moment.onChange.remove(check);
        // The timer's dispose also removes its onTick listeners.
        timer.dispose();
    }
}
