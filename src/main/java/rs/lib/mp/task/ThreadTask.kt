package rs.lib.mp.task

import rs.lib.mp.thread.RsThread

/**
 * Builds its task on a thread and runs it there, and finishes as that task does: with its error,
 * or cancelled with it.
 */
class ThreadTask(private val thread: RsThread, private val builder: TaskBuilder) : Task() {
    private var task: Task? = null

    /** Runs a task made already on the thread it was made on. */
    constructor(task: Task, name: String) : this(task.threadController, object : TaskBuilder {
        override fun build(): Task = task
    }) {
        setName(name)
    }

    override fun doStart() {
        thread.post {
            // The task was cancelled before this ran, so no task is built.
            if (isFinished) return@post
            val task = builder.build()
            this.task = task
            task.onFinishSignal.add { e ->
                threadController.post {
                    // Ignores an inner finish that comes after this task was cancelled.
                    if (isFinished) return@post
                    if (e.task.isCancelled) cancel() else if (e.task.error != null) errorFinish(e.task.error) else done()
                }
            }
            task.start()
        }
    }

    override fun doCancel() {
        // Nothing is built yet, so there is nothing to cancel. Otherwise the cancel goes to the
        // task's thread.
        val task = task ?: return
        thread.post { if (task.isRunning) task.cancel() }
    }
}
