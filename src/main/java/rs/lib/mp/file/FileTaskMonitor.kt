package rs.lib.mp.file

import core.Logger
import rs.lib.mp.task.Task

/** Watches the file tasks: each start is logged with the thread that it runs on. */
object FileTaskMonitor {
    @JvmStatic
    fun onTaskStart(task: Task) {
        // The thread name shows whether file tasks run off the main thread.
        Logger.debug("file task start: $task, thread=${Thread.currentThread().name}")
    }
}
