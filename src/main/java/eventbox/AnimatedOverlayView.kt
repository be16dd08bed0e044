package eventbox

import app.settings.BaseWindow
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.SolidRect
import timer.DelayTimer

/**
 * A black cover over the whole stage that hides the landscape's swap: on the window's landscape
 * event it shows at once and then fades out over [FADE_MS].
 */
class AnimatedOverlayView(private val window: BaseWindow) : UiControl() {
    companion object {
        const val FADE_MS = 600L
        /**
         * About 60 frames a second.
         */
        private const val FRAME_MS = 16L
    }

    private val cover = SolidRect()
    private val timer = DelayTimer(FRAME_MS)
    private var fadeStart = 0L

    /**
     * Kept in a field so doDispose removes this same listener.
     */
    private val landscapeListener: (Any?) -> Unit = { show() }
    private val tickListener = EventListener<Event> { onFrame() }

    init {
        cover.name = "eventBox"
        cover.setColor(0x000000)
        cover.setVisible(false)
        window.landscapeEvent.add(landscapeListener)
        timer.onTick.add(tickListener)
    }

    private fun show() {
        // Without a stage nothing shows and the timer does not start.
        val stage = window.stageHost.stage ?: return
        // Added only once; another landscape event during a fade restarts it from full black.
        if (cover.parent == null) stage.addChild(cover)
        // Sized again on each show, to the stage's size at that moment.
        cover.setSize(stage.width.toFloat(), stage.height.toFloat())
        cover.setAlpha(1f)
        cover.setVisible(true)
        fadeStart = System.currentTimeMillis()
        timer.start()
    }

    private fun onFrame() {
        // The fraction of FADE_MS elapsed: 300 ms in gives t 0.5 and alpha 0.5.
        val t = (System.currentTimeMillis() - fadeStart) / FADE_MS.toFloat()
        // At the end the cover is taken off the stage, not just hidden.
        if (t >= 1f) {
            timer.stop()
            cover.setVisible(false)
            cover.parent?.removeChild(cover)
            return
        }
        cover.setAlpha(1f - t)
    }

    /** A screen that places the box starts it: the landscape fades in from black. */
    fun start() {
        show()
    }

    override fun doDispose() {
        window.landscapeEvent.remove(landscapeListener)
        timer.dispose()
        cover.parent?.removeChild(cover)
        cover.dispose()
        super.doDispose()
    }
}
