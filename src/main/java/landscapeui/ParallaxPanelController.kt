package landscapeui

import app.hud.LandscapeView
import app.settings.BaseWindow
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.RsMotionEvent

/**
 * Drags the panel under the landscape with the vertical swipes over the landscape: a swipe moves
 * the panel's progress (0 closed, 1 open) by its share of [DRAG_SHARE] of the view's height, up to
 * open and down to close. The view hears the drag's start, each move and its end
 * ([LandscapeView.onPanelDragStart], [LandscapeView.onPanelDrag], [LandscapeView.onPanelDragEnd]);
 * let go, the panel takes the nearer mode. A swipe that moved the panel is consumed, so the HUD's own
 * swipe does not take it too.
 */
class ParallaxPanelController(private val window: BaseWindow) {
    companion object {
        /** The share of the view's height that a drag takes from closed to open. */
        const val DRAG_SHARE = 0.33f
    }

    private var view: LandscapeView? = null
    private var startValue = 0f
    private var value = 0f

    private val startListener = EventListener<Event> { e -> onSwipeStart(e as RsMotionEvent) }
    private val moveListener = EventListener<Event> { e -> onSwipeMove(e as RsMotionEvent) }
    private val endListener = EventListener<Event> { e -> onSwipeEnd(e) }

    fun start() {
        val v = window.stageHost.getLandscapeView()
        view = v
        val swipe = v.getLandscapeHost().getSwipeController()
        swipe.onSwipeStart.add(startListener)
        swipe.onSwipeMove.add(moveListener)
        swipe.onSwipeEnd.add(endListener)
    }

    private fun onSwipeStart(e: RsMotionEvent) {
        val v = view ?: return
        val startY = v.getLandscapeHost().getSwipeController().getSwipeStartPoint().y
        // Any mode other than 0 counts as open, so a drag always starts from exactly 0 or 1.
        startValue = if (v.getPanelMode() == 0) 0f else 1f
        value = startValue
        // The second argument is true when this event lies above the swipe's start point.
        v.onPanelDragStart(startValue, e.y < startY)
    }

    private fun onSwipeMove(e: RsMotionEvent) {
        val v = view ?: return
        val range = v.getHeight() * DRAG_SHARE
        // A view with no height yet would divide by zero below, so the move is ignored.
        if (range <= 0f) return
        val dy = e.y - v.getLandscapeHost().getSwipeController().getSwipeStartPoint().y
        // Screen y grows downward, so a swipe up opens. Example: height 1000 gives a range of 330,
        // and from closed a swipe up of 165 px gives 0.5. The result is clamped to 0..1.
        value = Math.min(1f, Math.max(0f, startValue - dy / range))
        v.onPanelDrag(value)
        // a swipe that moves the panel is the panel's, not the HUD's
        if (value != startValue) e.consumed = true
    }

    private fun onSwipeEnd(e: Event) {
        val v = view ?: return
        // Consumed on the same rule as the moves, so the HUD does not take the end of a panel drag
        // either.
        if (value != startValue) e.consumed = true
        // Exactly 0.5 closes the panel.
        v.setPanelMode(if (value > 0.5f) 1 else 0)
        v.onPanelDragEnd()
    }

    fun dispose() {
        // With null checks at each step, calling dispose before start, or calling it twice, does
        // nothing.
        view?.getLandscapeHost()?.getSwipeController()?.let {
            it.onSwipeStart.remove(startListener)
            it.onSwipeMove.remove(moveListener)
            it.onSwipeEnd.remove(endListener)
        }
        view = null
    }
}
