package rs.lib.mp.task;

/** A task that stands for another, its target: it starts the target and finishes as the target does. */
public class ProxyTask extends Task {
    private final Task target;

    public ProxyTask(Task target) {
        this.target = target;
    }

    public Task getTarget() {
        return target;
    }

    @Override
    protected void doStart() {
        // The listener is added before the target starts, so a target that finishes inside start
        // is still followed.
        target.onFinishSignal.add(e -> {
            if (target.isCancelled()) cancel();
            else if (target.getError() != null) errorFinish(target.getError());
            else done();
        });
        // A target already running is only followed, not started again.
        if (!target.isStarted()) target.start();
    }
}
