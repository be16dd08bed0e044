package rs.lib.mp.task;

import rs.lib.mp.event.EventListener;

/**
 * Runs a task and waits for it at most the given time. When the time runs out first, this task
 * finishes with {@link #timedOut} set and the task goes on by itself; otherwise it finishes as the
 * task did.
 */
public class TimeoutTask extends Task {
    public boolean timedOut;

    private final long timeoutMs;
    private final Task task;
    private final Runnable onTimeout = () -> {
        if (isFinished()) return;
        timedOut = true;
        // A timeout ends this task with done, not cancel. The inner task keeps running.
        done();
    };
    private final EventListener<TaskEvent> onTaskFinish = event -> onTaskFinish();

    public TimeoutTask(long timeoutMs, Task task) {
        this.timeoutMs = timeoutMs;
        this.task = task;
    }

    @Override
    protected void doStart() {
        // The listener is added before the start, so a task that finishes inside start is seen.
        // The check below then skips the timer.
        task.onFinishSignal.add(onTaskFinish);
        if (!task.isStarted()) task.start();
        if (isFinished()) return;
        // A timeout of 0 or less finishes at once as timed out, unless the task has already
        // finished.
        if (timeoutMs <= 0) onTimeout.run();
        else getThreadController().postDelayed(onTimeout, timeoutMs);
    }

    private void onTaskFinish() {
        if (isFinished()) return;
        if (task.isCancelled()) cancel();
        else if (task.getError() != null) errorFinish(task.getError());
        else done();
    }

    @Override
    protected void doFinish(TaskEvent e) {
        // Runs on every way of finishing. It takes back the pending timeout and the listener, so
        // late events do nothing.
        getThreadController().cancel(onTimeout);
        task.onFinishSignal.remove(onTaskFinish);
    }
}
