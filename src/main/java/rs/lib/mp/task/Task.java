package rs.lib.mp.task;

import core.Dispatcher;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rs.lib.mp.RsError;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.RsThread;

/**
 * A unit of work with a life cycle. {@link #start} calls {@link #doInit}, dispatches the start
 * event and calls {@link #doStart}, which by default runs {@link #doRun} and then finishes. A task
 * finishes once, by {@link #done}, {@link #errorFinish} or {@link #cancel}; then {@link #doFinish},
 * the finish callback and the finish signal are called, in that order.
 */
public class Task {
    /** Called when the task finishes. */
    public interface Callback {
        void onFinish(TaskEvent event);
    }

    public final Signal<TaskEvent> onStartSignal = new Signal<>();
    public final Signal<TaskEvent> onProgressSignal = new Signal<>();
    public final Signal<TaskEvent> onFinishSignal = new Signal<>();
    public Callback onFinishCallback;

    private final RsThread threadController;
    private String name;
    private boolean started;
    private boolean running;
    private boolean finished;
    private boolean cancelled;
    private boolean disposed;
    private RsError error;

    public Task() {
        RsThread current = Dispatcher.getCurrentOrNull();
        // A task made off any controller thread belongs to the main thread.
        threadController = current != null ? current : Dispatcher.main();
    }

    /** The thread the task was made on, where it is expected to run and finish. */
    public RsThread getThreadController() {
        return threadController;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOnFinishCallbackFun(Function1<TaskEvent, Unit> callback) {
        onFinishCallback = callback::invoke;
    }

    public final void start() {
        // A task runs once; starting it again throws.
        if (started) throw new IllegalStateException("Task already started: " + this);
        started = true;
        running = true;
        doInit();
        // doInit may already have finished the task; then no start event is sent.
        if (finished) return;
        onStartSignal.dispatch(new TaskEvent(TaskEvent.START, this));
        // A start listener may finish or cancel the task; then doStart is skipped.
        if (finished) return;
        doStart();
    }

    protected void doInit() {
    }

    protected void doStart() {
        doRun();
        // doRun may finish the task itself. done is called only while it still runs.
        if (running) done();
    }

    protected void doRun() {
    }

    public void done() {
        finish();
    }

    public void errorFinish(RsError e) {
        if (finished) return;
        error = e;
        finish();
    }

    public void cancel() {
        if (finished) return;
        cancelled = true;
        // doCancel runs only for a started task. Cancelling before start just marks the task
        // finished and cancelled.
        if (running) doCancel();
        finish();
    }

    protected void doCancel() {
    }

    protected void doFinish(TaskEvent e) {
    }

    private void finish() {
        // A task finishes once; a later done, errorFinish or cancel does nothing.
        if (finished) return;
        running = false;
        // The flags are set before the callbacks, so every listener already sees the task
        // finished.
        finished = true;
        TaskEvent event = new TaskEvent(TaskEvent.FINISH, this);
        doFinish(event);
        // A local copy, as the callback may clear or replace the field.
        Callback callback = onFinishCallback;
        if (callback != null) callback.onFinish(event);
        onFinishSignal.dispatch(event);
    }

    public void dispose() {
        if (disposed) return;
        disposed = true;
        // A running task is cancelled first, so its listeners hear the cancel before they are
        // removed.
        if (running) cancel();
        onStartSignal.removeAll();
        onProgressSignal.removeAll();
        onFinishSignal.removeAll();
        onFinishCallback = null;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isSuccess() {
        // A cancelled task or one with an error is finished, but not a success.
        return finished && !cancelled && error == null;
    }

    public RsError getError() {
        return error;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + (name != null ? "(" + name + ")" : "");
    }
}
