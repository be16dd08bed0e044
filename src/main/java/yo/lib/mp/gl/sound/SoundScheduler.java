package yo.lib.mp.gl.sound;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import core.Dispatcher;
import rs.lib.mp.thread.RsThread;

/**
 * Runs a landscape's sound events when their delay has passed, on the thread that made the
 * scheduler; {@link #cancel} takes a waiting event back and tells it so.
 */
public class SoundScheduler {
    private final RsThread thread;
    /**
     * Keyed by identity, so each event object is its own entry whatever its equals says.
     */
    private final Map<SoundEvent, Runnable> pending = new IdentityHashMap<>();

    public SoundScheduler() {
        RsThread current = Dispatcher.getCurrentOrNull();
        // Off any dispatcher thread, events run on the main thread.
        thread = current != null ? current : Dispatcher.main();
    }

    public void schedule(SoundEvent event) {
        Runnable due = () -> {
            // A cancelled event was already removed, so it is not run a second time as due.
            if (pending.remove(event) == null) return;
            event.run(false);
        };
        // Scheduling an event that is already waiting replaces its entry. The event then runs
        // once, when the first post comes due.
        pending.put(event, due);
        thread.postDelayed(due, event.delay);
    }

    public void cancel(SoundEvent event) {
        Runnable due = pending.remove(event);
        // An event that has already run or been cancelled is left alone.
        if (due == null) return;
        thread.cancel(due);
        event.run(true);
    }

    /** The events waiting to come due. */
    public List<SoundEvent> getPending() {
        return new ArrayList<>(pending.keySet());
    }

    public void cancelAll() {
        // Iterates over a copy, because cancel removes entries from the map.
        for (SoundEvent event : getPending()) cancel(event);
    }
}
