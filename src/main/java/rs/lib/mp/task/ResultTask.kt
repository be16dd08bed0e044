package rs.lib.mp.task

import core.Dispatcher
import core.ErrorReporter

/**
 * A task that computes its result in [doRun], which runs off the main thread, on the dispatcher
 * thread; it finishes on the thread it was made on.
 */
abstract class ResultTask<T> : Task() {
    abstract fun getResult(): T?

    override fun doStart() {
        Dispatcher.thread.post {
            try {
                // Runs on the dispatcher thread, so doRun must not touch state owned by the
                // creating thread.
                doRun()
            } catch (e: Exception) {
                // A failure is only reported; the task still finishes without an error.
                ErrorReporter.report(e)
            }
            // The finish is posted back to the task's own thread. It is skipped when the task was
            // cancelled meanwhile.
            threadController.post { if (!isFinished) done() }
        }
    }
}
