package rs.lib.mp.thread

import android.os.Handler
import android.os.Looper
import app.time.Ticker
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Controller of one thread with a Looper: work posted to it runs on that thread in order.
 * [post] runs later; [execute] runs at once when called on this thread, else posts.
 */
open class RsThread(val name: String, looper: Looper) {
    private val handler = Handler(looper)

    init {
        // Registered so that current() can find this controller; dispose removes it.
        all.add(this)
    }

    open val isCurrent: Boolean get() = Looper.myLooper() == handler.looper

    /** Work posted and not run yet, in order; [flush] runs it ahead of the Looper. */
    private val waiting = ConcurrentLinkedQueue<Runnable>()

    open fun post(runnable: Runnable) {
        waiting.add(runnable)
        // The handler runs the work only if it is still waiting, so flush or cancel taking it out
        // stops this run. The same runnable posted twice runs twice.
        handler.post { if (waiting.remove(runnable)) runnable.run() }
    }

    fun post(action: () -> Unit) = post(Runnable(action))

    /** Posts [runnable] to run after [delayMs]; [cancel] takes it back. */
    open fun postDelayed(runnable: Runnable, delayMs: Long) {
        // Delayed work is not kept in waiting, so flush does not run it early.
        handler.postDelayed(runnable, delayMs)
    }

    open fun cancel(runnable: Runnable) {
        // Takes out every waiting copy by identity. Their handler wrappers stay queued but find
        // nothing to run.
        waiting.removeAll { it === runnable }
        handler.removeCallbacks(runnable)
    }

    /** Runs now, on this thread, the posted work that waits, in its order. */
    fun flush() {
        checkThread()
        // Keeps polling until the queue is empty, so work posted during the flush also runs now.
        while (true) (waiting.poll() ?: break).run()
    }

    /** Asks for a frame to be drawn: a GL thread draws one; others draw nothing. */
    open fun requestRender() {
    }

    fun execute(runnable: Runnable) {
        // On this thread the work runs at once, ahead of work already posted.
        if (isCurrent) runnable.run() else post(runnable)
    }

    fun execute(action: () -> Unit) = execute(Runnable(action))

    private var ticker: Ticker? = null

    /** Told about every 16 ms, on this thread, from the first call on: the thread's frame clock. */
    fun getOnTick(): Signal<Event> {
        // The ticker is made on the first call and kept for later ones.
        val ticker = ticker ?: Ticker().also { ticker = it }
        // The ticker is started on this thread; from another thread the start is posted.
        execute { ticker.start() }
        return ticker.onTick
    }

    /** Forgets this controller; its thread is no longer found as a current one. */
    open fun dispose() {
        ticker?.stop()
        all.remove(this)
    }

    fun checkThread() {
        // For example: "main thread expected, current thread is worker".
        check(isCurrent) { "$name thread expected, current thread is ${Thread.currentThread().name}" }
    }

    // the other spellings that callers use
    fun enqueue(runnable: Runnable) = post(runnable)
    fun enqueue(action: () -> Unit) = post(action)
    fun run(runnable: Runnable) = execute(runnable)
    fun run(action: () -> Unit) = execute(action)
    fun invoke(action: () -> Unit) = execute(action)
    fun assertThread() = checkThread()

    override fun toString(): String = "RsThread($name)"

    companion object {
        private val all = CopyOnWriteArrayList<RsThread>()

        /** The controller of the calling thread, or null when it has none. */
        @JvmStatic
        fun current(): RsThread? = all.firstOrNull { it.isCurrent }
    }
}
