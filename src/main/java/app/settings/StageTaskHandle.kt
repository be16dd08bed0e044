package app.settings

import rs.lib.mp.task.Task

/** A task that runs on a window's stage, held so the window can end it when it is disposed. */
class StageTaskHandle(private val task: Task) {
    fun dispose() {
        // Only a running task is cancelled, but it is disposed in every case.
        if (task.isRunning) task.cancel()
        task.dispose()
    }
}
