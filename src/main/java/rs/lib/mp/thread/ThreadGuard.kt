package rs.lib.mp.thread

import core.Dispatcher

/** Guards code that must run on the main thread. */
object ThreadGuard {
    @JvmStatic
    fun get(): ThreadGuard = this

    @JvmStatic
    fun check() = Dispatcher.main().checkThread()

    @JvmStatic
    fun assertThread() = check()
}
