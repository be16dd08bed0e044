package rs.lib.mp.thread

import core.Dispatcher

/**
 * Runs [action] once for any number of [invalidate] calls: later on the thread it was made on, or
 * at once by [validate] when it is pending.
 */
class InvalidateAction(private val action: Runnable, val name: String) {
    private val thread: RsThread = Dispatcher.getCurrentOrNull() ?: Dispatcher.main()
    private var isInvalid = false
    private val validateLater = Runnable { validate() }

    fun invalidate() {
        // Only the first invalidate posts; later ones before the run add nothing.
        if (isInvalid) return
        isInvalid = true
        thread.post(validateLater)
    }

    fun validate() {
        if (!isInvalid) return
        isInvalid = false
        // Takes back the posted run, so an early validate does not run the action twice.
        thread.cancel(validateLater)
        action.run()
    }
}
