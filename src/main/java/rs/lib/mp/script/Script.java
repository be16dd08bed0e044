package rs.lib.mp.script;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * Something that runs over time, until it finishes by itself or is cancelled, and that may be
 * paused while running ({@link #setPlay}).
 */
public abstract class Script {
    /** Called when a script finishes. */
    public interface Callback {
        void onEvent(Script script);
    }

    /** The event of {@link #onFinishSignal}: the script that finished. */
    public static class ScriptEvent extends Event {
        public final Script script;

        public ScriptEvent(Script script) {
            super("finish");
            this.script = script;
        }
    }

    public Callback onFinishCallback;
    /** Told when the script finishes by itself, after {@link #onFinishCallback}. */
    public final Signal<ScriptEvent> onFinishSignal = new Signal<>();
    /** Set once the script was cancelled, before it could finish. */
    public boolean isCancelled;

    private boolean started;
    private boolean running;
    private boolean play = true;

    /**
     * Starting again after a finish or cancel runs the script anew. isCancelled is not reset.
     */
    public void start() {
        started = true;
        running = true;
        doStart();
    }

    public void cancel() {
        // Does nothing unless running, so a finished script cannot be cancelled. A cancel runs no
        // finish callbacks.
        if (!running) return;
        running = false;
        isCancelled = true;
        doCancel();
    }

    public void finish() {
        if (!running) return;
        // running is cleared first, so a finish called again from doFinish or a callback returns
        // at once.
        running = false;
        doFinish();
        Callback callback = onFinishCallback;
        if (callback != null) callback.onEvent(this);
        onFinishSignal.dispatch(new ScriptEvent(this));
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean play) {
        // doPlay hears only changes, never the same value twice.
        if (this.play == play) return;
        this.play = play;
        doPlay(play);
    }

    /** Advances a running, playing script by the milliseconds since the tick before. */
    public void tick(long deltaMs) {
        // Ticks that come while paused are dropped, not saved up for later.
        if (!running || !play) return;
        doTick(deltaMs);
    }

    protected void doStart() {
    }

    protected void doTick(long deltaMs) {
    }

    protected void doCancel() {
    }

    protected void doFinish() {
    }

    protected void doPlay(boolean play) {
    }
}
