package app.render

import android.opengl.GLSurfaceView
import android.os.Looper
import rs.lib.mp.thread.RsThread

/**
 * Controller of a GLSurfaceView's GL thread, made on that thread: work is posted with
 * GLSurfaceView.queueEvent, delayed work waits on the main Looper first.
 */
class GlThreadController(private val surfaceView: GLSurfaceView) : RsThread("gl", Looper.getMainLooper()) {
    /**
     * Captured at construction, so the controller must be built on the GL thread for isCurrent to
     * hold.
     */
    private val glThread: Thread = Thread.currentThread()
    private val delayed = HashMap<Runnable, Runnable>()

    override val isCurrent: Boolean get() = Thread.currentThread() === glThread

    override fun post(runnable: Runnable) {
        surfaceView.queueEvent(runnable)
    }

    override fun requestRender() {
        surfaceView.requestRender()
    }

    override fun postDelayed(runnable: Runnable, delayMs: Long) {
        // Waits on the main Looper, then hops onto the GL queue. The map entry is dropped as the
        // hop fires.
        val hop = Runnable {
            synchronized(delayed) { delayed.remove(runnable) }
            post(runnable)
        }
        // Keyed by the caller's runnable so cancel can find the hop. Posting the same runnable
        // twice keeps only the latest hop.
        synchronized(delayed) { delayed[runnable] = hop }
        super.postDelayed(hop, delayMs)
    }

    override fun cancel(runnable: Runnable) {
        // Nothing to cancel once the hop has fired or was never posted. Work already queued on the
        // GL thread still runs.
        val hop = synchronized(delayed) { delayed.remove(runnable) } ?: return
        super.cancel(hop)
    }
}
