/*
 * Builds the remote config startup task. It deactivates the manager and queues loading the bundled
 * XML defaults. If remote config is enabled, it also queues the config's own task wrapped in a
 * timeout. The timeout is 0 in immediate mode and 3000 ms otherwise, and only the nonzero case
 * logs a warning when the wait timed out.
 */
package app.remoteconfig;

import core.AppContext;
import core.Logger;
import platform.RemoteConfigManager;

import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.TimeoutTask;

import yo.app.R;

public class RemoteConfigTask extends CompositeTask {
    private RemoteConfigSettings config;

    public RemoteConfigTask(RemoteConfigSettings config) {
        this.config = config;
    }

    @Override
    protected void doInit() {
        RemoteConfigManager manager = this.config.manager;
        manager.setActive(false);
        add(manager.loadDefaults(AppContext.get().getConfigSource(), R.xml.remote_config_defaults), true, "successive");

        if (!this.config.isEnabled()) {
            return;
        }

        Task task = this.config.createTask();
        long timeout = RemoteConfigSettings.isImmediate() ? 0 : 3000;
        TimeoutTask timeoutTask = new TimeoutTask(timeout, task);
        if (timeout != 0) {
            timeoutTask.onFinishCallback = ((e) -> logTimeout(timeoutTask, e));
        }
        add(timeoutTask, true, "successive");
    }

    private static void logTimeout(TimeoutTask timeoutTask, TaskEvent e) {
        if (timeoutTask.timedOut) Logger.warn("RemoteConfigDownloadTask timeout");
    }
}
