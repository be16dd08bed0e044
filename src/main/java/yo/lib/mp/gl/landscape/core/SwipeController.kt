package yo.lib.mp.gl.landscape.core

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.TouchPoint

/**
 * Vertical swipes over the landscape: a drag that goes further up or down than across, past
 * [SWIPE_SLOP], starts a swipe ([onSwipeStart]); each move is told on [onSwipeMove] with its
 * motion event, the let-go on [onSwipeEnd].
 */
class SwipeController : rs.lib.mp.gl.ui.SwipeController() {
    companion object {
        const val STATE_IDLE = 0
        const val STATE_SWIPING = 1
        const val SWIPE_SLOP = 10f
    }

    @JvmField
    val onSwipeStart = Signal<Event>()
    @JvmField
    val onSwipeMove = Signal<Event>()
    @JvmField
    val onSwipeEnd = Signal<Event>()
    private val startPoint = TouchPoint()
    /**
     * Moves are ignored unless a DOWN came first.
     */
    private var down = false
    private var state = STATE_IDLE

    internal val motionListener = EventListener<RsMotionEvent> { e ->
        when (e.action) {
            RsMotionEvent.DOWN -> {
                down = true
                startPoint.x = e.x
                startPoint.y = e.y
            }
            RsMotionEvent.MOVE -> {
                if (!down) return@EventListener
                if (state == STATE_IDLE) {
                    val dx = Math.abs(e.x - startPoint.x)
                    val dy = Math.abs(e.y - startPoint.y)
                    // A swipe starts once vertical travel reaches SWIPE_SLOP and is at least the
                    // horizontal travel. For example, dx 4, dy 12 starts one; dx 15, dy 12 does
                    // not.
                    if (dy < SWIPE_SLOP || dy < dx) return@EventListener
                    state = STATE_SWIPING
                    onSwipeStart.dispatch(e)
                }
                // The move that started the swipe is also told on onSwipeMove.
                onSwipeMove.dispatch(e)
            }
            RsMotionEvent.UP, RsMotionEvent.CANCEL -> {
                down = false
                // CANCEL ends a swipe just like UP. A let-go that never swiped tells nothing.
                if (state != STATE_SWIPING) return@EventListener
                state = STATE_IDLE
                onSwipeEnd.dispatch(e)
            }
        }
    }

    /** Where the finger went down. */
    fun getSwipeStartPoint(): TouchPoint = startPoint

    fun isSwiping(): Boolean = state == STATE_SWIPING

    /** 0 idle, 1 swiping. */
    fun getSwipeState(): Int = state
}
