package rs.lib.mp.task

/** A task that computes a [result] in [doRun]. */
abstract class ValueTask<T> : Task() {
    /**
     * Set it in doRun. Task's default doStart finishes right after doRun returns.
     */
    abstract var result: T
}
