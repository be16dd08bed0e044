package rs.lib.mp.task;

/** A task that runs until its owner calls {@link #done} or {@link #errorFinish}. */
public class ManualTask extends Task {
    /**
     * Empty so the task does not run doRun and finish at once, as the default does.
     */
    @Override
    protected void doStart() {
    }
}
