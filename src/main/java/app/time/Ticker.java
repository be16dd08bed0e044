package app.time;

import android.os.SystemClock;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import timer.DelayTimer;

/**
 * The frame clock of a landscape's context: while started, dispatches {@link #onTick} about every
 * 16 ms on the thread that made it, with {@link #deltaMs} the milliseconds since the tick before.
 */
public class Ticker {
    public final Signal<Event> onTick = new Signal<>();
    /** Milliseconds between the last tick and the one before it. */
    public long deltaMs;

    private final DelayTimer timer = new DelayTimer(16L);
    private long lastTime;

    public Ticker() {
        timer.onTick.add(e -> tick());
    }

    public void start() {
        if (timer.isRunning()) return;
        lastTime = SystemClock.uptimeMillis();
        timer.start();
    }

    public void stop() {
        timer.stop();
    }

    private void tick() {
        long now = SystemClock.uptimeMillis();
        deltaMs = now - lastTime;
        lastTime = now;
        Event e = new Event("tick");
        e.target = this;
        onTick.dispatch(e);
    }

    /** Whether the clock is ticking: between {@link #start} and {@link #stop}. */
    public boolean isRunning() {
        return timer.isRunning();
    }
}
