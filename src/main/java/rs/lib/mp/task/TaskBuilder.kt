package rs.lib.mp.task

/** Makes a task when it is needed. */
interface TaskBuilder {
    /**
     * ThreadTask calls this on its thread, so the task is made on the thread that runs it.
     */
    fun build(): Task
}
