package core

import android.os.HandlerThread
import android.os.Looper
import rs.lib.mp.thread.RsThread

/**
 * The program's threads: the main thread on Android's main Looper, and the dispatcher thread, a
 * background thread for work that must stay off the main thread.
 */
object Dispatcher {
    private val mainThread = RsThread("main", Looper.getMainLooper())

    private var dispatcherThread: RsThread? = null

    /** The dispatcher thread, started on first use. */
    @JvmStatic
    val thread: RsThread
        /**
         * Synchronized so that two first callers cannot start two dispatcher threads.
         */
        @Synchronized get() = dispatcherThread ?: HandlerThread("dispatcher").let {
            it.start()
            RsThread("dispatcher", it.looper).also { t -> dispatcherThread = t }
        }

    @JvmStatic
    fun main(): RsThread = mainThread

    /**
     * The same thread as the property, started if needed, and never null despite the type.
     */
    @JvmStatic
    fun thread(): RsThread? = thread

    /** The controller of the calling thread, or null when the calling thread has none. */
    @JvmStatic
    fun getCurrentOrNull(): RsThread? = RsThread.current()

    /**
     * Throws on a thread that has no controller.
     */
    @JvmStatic
    fun getCurrent(): RsThread = getCurrentOrNull() ?: throw IllegalStateException("No thread controller for ${Thread.currentThread().name}")

    @JvmStatic
    fun currentThreadId(): Long = Thread.currentThread().id

    @JvmStatic
    fun currentTimeMs(): Long = System.currentTimeMillis()

    // the other spellings that callers use for the main thread
    @JvmStatic
    fun get(): RsThread = mainThread

    @JvmStatic
    fun getInstance(): RsThread = mainThread
}
