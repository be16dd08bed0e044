package clock;

import u6.Task2;

/** Runs the alarm module's tasks once the app can serve them. */
public interface TaskExecutor {
    void execute(Task2 task);
}
