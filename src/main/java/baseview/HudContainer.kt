package baseview

import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.ui.SwipeController
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RsMotionEvent
import yo.lib.mp.model.options.UiOptions

/**
 * The HUD over the landscape. A vertical swipe collapses it (up) or expands it (down): a collapsed
 * HUD is hidden and the HUD option remembers it. The tutorial hint shows in it until the tutorial
 * is complete; the secondary stage (the area under the HUD) starts at [getSecondaryStageY].
 */
class HudContainer : UiControl() {
    val swipeController = HudSwipeController()

    private var tutorialComplete = true
    private var secondaryStageY = 0

    /** Tells the tutorial view whether the tutorial is complete. */
    val onTutorialChange = Signal<Any?>()

    init {
        name = "hud"
        buttonMode = false
        // Both a finger swipe and setCollapsed reach applyCollapsed through onSwipe.
        swipeController.onSwipe.add { applyCollapsed() }
    }

    fun isCollapsed(): Boolean = swipeController.getState() == HudSwipeController.STATE_COLLAPSED

    /** Collapses the HUD. */
    fun hideHud() {
        swipeController.setCollapsed(true)
    }

    fun isTutorialComplete(): Boolean = tutorialComplete

    fun setTutorialComplete(value: Boolean) {
        // Listeners and invalidation follow only a real change.
        if (tutorialComplete == value) return
        tutorialComplete = value
        onTutorialChange.dispatch(null)
        invalidate()
    }

    fun getSecondaryStageY(): Int = secondaryStageY

    /** The height of the HUD's header, by which the HUD slides up while it is hidden. */
    private var headerHeight = 0f

    fun setHeaderHeight(value: Float) {
        headerHeight = value
    }

    /** Turns the HUD's swipe (collapse and expand) on or off. */
    fun setSwipeEnabled(value: Boolean) {
        swipeController.enabled = value
    }

    /** As the HUD slides between shown (y 0) and hidden (y -header height), its view hears how far it is shown. */
    override fun setY(y: Float) {
        super.setY(y)
        // Shown fraction = 1 + y / header height, clamped to 0..1. With a header of 60, y 0 gives
        // 1, y -30 gives 0.5 and y -60 gives 0. A zero header height skips this, so nothing
        // divides by zero.
        if (headerHeight > 0f) (parent as? BaseLandscapeView)?.updateProgress((1f + y / headerHeight).coerceIn(0f, 1f))
    }

    fun setSecondaryStageY(value: Int) {
        secondaryStageY = value
    }

    override fun doDispose() {
        swipeController.dispose()
        super.doDispose()
    }

    private fun applyCollapsed() {
        val collapsed = isCollapsed()
        setVisible(!collapsed)
        // The option is written only when it disagrees with the new state. Collapsing while the
        // HUD option is visible turns it off, and expanding while it is hidden turns it on.
        if (UiOptions.hud.isVisible() == collapsed) UiOptions.hud.setEnabled(!collapsed)
    }

    /**
     * The HUD's swipe: [onPress] on each touch down, then a vertical drag of more than
     * [SWIPE_DISTANCE] stage pixels let go collapses the HUD (up) or expands it (down), and
     * [onSwipe] tells the new state.
     */
    class HudSwipeController : SwipeController() {
        companion object {
            const val STATE_EXPANDED = 0
            const val STATE_COLLAPSED = 1
            const val SWIPE_DISTANCE = 80f
        }

        @JvmField
        val onPress = Signal<Any?>()
        private var state = STATE_EXPANDED
        private var target: DisplayObject? = null
        private var startX = 0f
        private var startY = 0f
        private var tracking = false
        private val motionListener = EventListener<RsMotionEvent> { onMotion(it) }

        /** 0 expanded, 1 collapsed. */
        override fun getState(): Int = state

        fun setState(value: Int) {
            setCollapsed(value == STATE_COLLAPSED)
        }

        init {
            enabled = true
        }

        fun setCollapsed(value: Boolean) {
            val next = if (value) STATE_COLLAPSED else STATE_EXPANDED
            // Setting the current state again dispatches nothing, so hiding an already collapsed
            // HUD fires no onSwipe.
            if (state == next) return
            state = next
            onSwipe.dispatch(null)
        }

        fun attachTo(view: DisplayObject) {
            // Only the last view passed here drives the swipe.
            target?.onMotion?.remove(motionListener)
            target = view
            view.onMotion.add(motionListener)
        }

        override fun dispose() {
            target?.onMotion?.remove(motionListener)
            target = null
            onPress.removeAll()
            super.dispose()
        }

        private fun onMotion(e: RsMotionEvent) {
            // While disabled, even DOWN is ignored, so onPress does not fire.
            if (!enabled) return
            when (e.action) {
                RsMotionEvent.DOWN -> {
                    startX = e.x
                    startY = e.y
                    tracking = true
                    onPress.dispatch(null)
                }
                RsMotionEvent.CANCEL -> tracking = false
                RsMotionEvent.UP -> {
                    // An UP with no DOWN before it, or after a CANCEL, is not a swipe.
                    if (!tracking) return
                    tracking = false
                    val dy = e.y - startY
                    // a swipe is mostly vertical
                    if (Math.abs(dy) < SWIPE_DISTANCE || Math.abs(dy) < Math.abs(e.x - startX)) return
                    // Stage y grows downward, so a negative dy is an upward swipe, which
                    // collapses.
                    setCollapsed(dy < 0)
                }
            }
        }
    }
}
