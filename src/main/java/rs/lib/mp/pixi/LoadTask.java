package rs.lib.mp.pixi;

import rs.lib.mp.task.Task;

/** A task that loads a resource for the renderer. */
public abstract class LoadTask extends Task {
    /** Makes a new task that loads the same resource again. */
    public abstract static class LoadTaskFactory {
        /**
         * Each call should give a new task for the same resource.
         */
        public abstract LoadTask createTask();
    }
}
