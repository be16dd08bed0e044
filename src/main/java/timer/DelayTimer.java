package timer;

import core.Dispatcher;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.RsThread;

/**
 * Dispatches {@link #onTick} every {@code delay} ms while running, on the thread it was made on,
 * and stops after {@code repeatCount} ticks when that is above 0. {@link #start} leaves a running
 * countdown alone; {@link #reset} starts it over.
 */
public class DelayTimer {
    public final Signal<Event> onTick = new Signal<>();
    /** {@link #onTick} under the names that callers use. */
    public final Signal<Event> tickEvent = onTick;
    public final Signal<Event> event = onTick;

    private final RsThread thread;
    private final int repeatCount;
    private long delay;
    private int tickCount;
    private boolean running;
    private final Runnable tick = this::tick;

    public DelayTimer(long delay) {
        this(delay, 0);
    }

    public DelayTimer(long delay, int repeatCount) {
        this.delay = delay;
        this.repeatCount = repeatCount;
        RsThread current = Dispatcher.getCurrentOrNull();
        // Falls back to the main thread when made off any dispatcher thread.
        thread = current != null ? current : Dispatcher.main();
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        // A new delay applies from the next scheduling, not to a countdown already posted.
        this.delay = delay;
    }

    public void start() {
        // A second start leaves the pending countdown where it is.
        if (running) return;
        running = true;
        thread.postDelayed(tick, delay);
    }

    public void stop() {
        running = false;
        thread.cancel(tick);
    }

    /** Counts the ticks from 0 again and, while running, starts the countdown over. */
    public void reset() {
        tickCount = 0;
        if (!running) return;
        thread.cancel(tick);
        thread.postDelayed(tick, delay);
    }

    public void setRunning(boolean running) {
        if (running) start();
        else stop();
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isActive() {
        return running;
    }

    public void dispose() {
        stop();
        onTick.removeAll();
    }

    private void tick() {
        // A tick posted before stop does nothing once the timer is stopped.
        if (!running) return;
        tickCount++;
        // The next tick is posted before dispatching, so a listener's stop() or reset() cancels
        // it. With repeatCount 3, the third tick stops the timer and is still dispatched.
        if (repeatCount > 0 && tickCount >= repeatCount) running = false;
        else thread.postDelayed(tick, delay);
        Event e = new Event("tick");
        e.target = this;
        onTick.dispatch(e);
    }
}
