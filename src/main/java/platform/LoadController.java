package platform;

import core.AppContext;

/**
 * Loads what the app needs on demand, on the main thread, and runs tasks once it is loaded.
 */
public abstract class LoadController {
    public abstract boolean isLoaded();

    /** Starts the load if it is not running, and runs the callback, if any, once it is done. */
    public abstract void load(Runnable doneCallback);

    public boolean isReady() {
        // Ready means loaded, unless a subclass asks more.
        return isLoaded();
    }

    public void runWhenReady(Runnable task) {
        load(task);
    }

    /** Runs the task on the main thread, once the load is done. */
    public void post(Runnable task) {
        // Posted even when loaded, so load and the task never run inside the caller's current
        // call.
        AppContext.get().getMainThread().post(() -> load(task));
    }
}
