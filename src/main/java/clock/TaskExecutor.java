package clock;

/** Runs the alarm module's tasks once the app can serve them. */
public interface TaskExecutor {
    /**
     * The implementation decides when the task runs.
     */
    void execute(Runnable task);
}
