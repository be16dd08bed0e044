package platform;

import core.AppContext;
import u6.Task2;

/**
 * Loads what the app needs on demand, on the main thread, and runs tasks once it is loaded.
 */
public abstract class LoadController {
    public abstract boolean isLoaded();

    /** Starts the load if it is not running, and runs the callback, if any, once it is done. */
    public abstract void load(Task2 doneCallback);

    public boolean isReady() {
        return isLoaded();
    }

    public void runWhenReady(Task2 task) {
        load(task);
    }

    /** Runs the task on the main thread, once the load is done. */
    public void post(Task2 task) {
        AppContext.get().getMainThread().post(() -> load(task));
    }
}
