package rs.lib.mp.file

import core.Dispatcher
import rs.lib.mp.task.Task

/** Runs file tasks one after another on the dispatcher thread, off the main thread. */
object FileTaskQueue {
    fun enqueue(task: Task) {
        // Posted in order, so tasks start in the order they are enqueued.
        Dispatcher.thread.post { task.start() }
    }
}
