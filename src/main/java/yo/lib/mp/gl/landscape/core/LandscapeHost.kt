package yo.lib.mp.gl.landscape.core

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.TouchPoint

/**
 * Shows one landscape at a time in its bounds, on the window's landscape context; [setLandscape]
 * swaps it (the old one is disposed) and tells [onLandscapeChange].
 * Its touch controller tells double taps on the landscape, its swipe controller vertical swipes over
 * it. Whether the landscape plays is the host's [isPlay], kept across swaps.
 */
class LandscapeHost(private val context: LandscapeContext) : UiControl() {
    val onLandscapeChange = Signal<Event>()
    private var landscape: Landscape? = null
    private val touchController = TouchController()
    private val swipeController = SwipeController()

    var isPlay: Boolean = false
        set(value) {
            field = value
            landscape?.setPlay(value)
        }

    init {
        name = "landscapeHost"
        buttonMode = false
        onMotion.add(touchController.motionListener)
        onMotion.add(swipeController.motionListener)
    }

    fun getContext(): LandscapeContext = context

    fun getTouchController(): TouchController = touchController

    fun getSwipeController(): SwipeController = swipeController

    fun hasLandscape(): Boolean = landscape != null

    fun getLandscape(): Landscape = checkNotNull(landscape) { "No landscape in the host" }

    fun setLandscape(value: Landscape) {
        val old = landscape
        // Setting the current landscape again disposes nothing and tells nothing.
        if (old === value) return
        value.swipeController = swipeController
        if (old != null) {
            // The old landscape is disposed even when it no longer sits in this host.
            if (old.parent === this) removeChild(old)
            old.dispose()
        }
        landscape = value
        addChild(value)
        // The new landscape takes up the host's play state, so the state survives swaps.
        value.setPlay(isPlay)
        invalidate()
        onLandscapeChange.dispatch(Event("landscapeChange"))
    }

    /** Places the host and the landscape's view in the rectangle of the parent. */
    fun setBounds(x: Float, y: Float, width: Float, height: Float) {
        setX(x)
        setY(y)
        setSize(width, height)
    }

    override fun doDispose() {
        // The landscape is disposed and listeners are dropped before the control's own disposal.
        landscape?.dispose()
        landscape = null
        onLandscapeChange.removeAll()
        super.doDispose()
    }

    override fun doLayout() {
        landscape?.getView()?.layout()
    }

    /** Tells a second tap within [DOUBLE_TAP_MS] and [DOUBLE_TAP_DISTANCE] of the first. */
    class TouchController {
        companion object {
            const val DOUBLE_TAP_MS = 300L
            const val DOUBLE_TAP_DISTANCE = 60f
        }

        val onDoubleTap = Signal<Event>()
        /**
         * Starting at 0 means the first tap is never taken for a second one.
         */
        private var lastDownTime = 0L
        private var lastX = 0f
        private var lastY = 0f

        internal val motionListener = EventListener<RsMotionEvent> { e ->
            if (e.action != RsMotionEvent.DOWN) return@EventListener
            val now = System.currentTimeMillis()
            // Both axes must be strictly within 60 of the last press.
            val near = Math.abs(e.x - lastX) < DOUBLE_TAP_DISTANCE && Math.abs(e.y - lastY) < DOUBLE_TAP_DISTANCE
            if (now - lastDownTime < DOUBLE_TAP_MS && near) {
                // The reset keeps a third quick tap from making another double tap.
                lastDownTime = 0L
                val tap = Event("doubleTap")
                onDoubleTap.dispatch(tap)
                // A handler that consumes the double tap also consumes the press behind it.
                if (tap.consumed) e.consumed = true
                return@EventListener
            }
            lastDownTime = now
            lastX = e.x
            lastY = e.y
        }
    }
}
