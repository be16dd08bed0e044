package rs.lib.mp.script;

/**
 * Something that runs over time, until it finishes by itself or is cancelled, and that may be
 * paused while running ({@link #setPlay}).
 */
public abstract class Script {
    /** Called when a script finishes. */
    public interface Callback {
        void onEvent(Script script);
    }

    public Callback onFinishCallback;

    private boolean started;
    private boolean running;
    private boolean play = true;

    public void start() {
        started = true;
        running = true;
        doStart();
    }

    public void cancel() {
        if (!running) return;
        running = false;
        doCancel();
    }

    public void finish() {
        if (!running) return;
        running = false;
        doFinish();
        Callback callback = onFinishCallback;
        if (callback != null) callback.onEvent(this);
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
        if (this.play == play) return;
        this.play = play;
        doPlay(play);
    }

    protected void doStart() {
    }

    protected void doCancel() {
    }

    protected void doFinish() {
    }

    protected void doPlay(boolean play) {
    }
}
