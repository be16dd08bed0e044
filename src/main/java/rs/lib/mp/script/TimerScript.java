package rs.lib.mp.script;

import app.time.Ticker;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

/** A script that finishes once its delay has passed on its ticker, counting only while it plays. */
public class TimerScript extends Script {
    private Ticker ticker;
    private long delay;
    private long elapsed;
    /**
     * Reads the ticker's delta on each tick, so the ticker must be set before start adds this
     * listener.
     */
    private final EventListener<Event> tickListener = e -> tick(ticker.deltaMs);

    public void setTicker(Ticker ticker) {
        this.ticker = ticker;
    }

    /** Milliseconds from start to finish. */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    @Override
    protected void doStart() {
        // Every start counts the delay again from zero.
        elapsed = 0;
        ticker.onTick.add(tickListener);
    }

    @Override
    protected void doTick(long deltaMs) {
        // With a delay of 0 or less, the first tick finishes the script.
        elapsed += deltaMs;
        if (elapsed >= delay) finish();
    }

    @Override
    protected void doCancel() {
        // Both cancel and finish take the listener off, so no later tick reaches a stopped script.
        ticker.onTick.remove(tickListener);
    }

    @Override
    protected void doFinish() {
        ticker.onTick.remove(tickListener);
    }
}
