package mainscreen

import yo.lib.mp.gl.landscape.core.LandscapeContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.DisplayObject
import timer.DelayTimer
import yo.lib.mp.gl.core.CoreStage
import java.util.Random

/**
 * Hearts rising over the landscape: [setCount] hearts at a time, each from a random place at the
 * bottom of the view's area to its top over its lifetime, at a random scale between the minimum and
 * the maximum, fading in to the maximum alpha and out again, drifting with the wind. [start] starts them.
 */
class HeartView(private val context: LandscapeContext) : UiControl() {
    companion object {
        /**
         * About 60 frames a second.
         */
        private const val FRAME_MS = 16L
    }

    /**
     * x is random in 0..1 and sets both the place across and the scale. born is when the current
     * rise starts, and it may lie in the future.
     */
    private class Heart(val sprite: DisplayObject, val x: Float, var born: Long)

    private var symbolName = "Heart"
    private var minScale = 1f
    private var maxScale = 1f
    private var maxAlpha = 1f
    private var lifetime = 5000L
    private var count = 1
    private val hearts = ArrayList<Heart>()
    private val random = Random()
    private val timer = DelayTimer(FRAME_MS)
    private val tickListener = EventListener<Event> { onFrame() }

    init {
        name = "hearts"
        setInteractive(false)
        timer.onTick.add(tickListener)
    }

    fun getSymbolName(): String = symbolName

    fun setSymbolName(value: String) {
        symbolName = value
    }

    fun getMinScale(): Float = minScale

    fun setMinScale(value: Float) {
        minScale = value
    }

    fun setMaxScale(value: Float) {
        maxScale = value
    }

    fun setMaxAlpha(value: Float) {
        maxAlpha = value
    }

    /** How long a heart rises, in ms. */
    fun setLifetime(value: Long) {
        lifetime = value
    }

    /** How many hearts rise at a time. */
    fun setCount(value: Int) {
        count = value
    }

    /** Starts the hearts, each a share of the lifetime after the one before. */
    fun start() {
        val now = System.currentTimeMillis()
        // Counts from the hearts already made, so a second start only tops up to count. Lowering
        // count later removes none.
        for (i in hearts.size until count) {
            // Throws if the UI texture tree has not loaded yet.
            val sprite = checkNotNull(CoreStage.getThreadInstance().coreTexturesRepo.uiTexturesTask.spriteTree?.createSprite(symbolName))
            sprite.name = "heart$i"
            addChild(sprite)
            // Example: lifetime 5000 and count 4 put the births at 0, 1250, 2500 and 3750 ms from
            // now (integer division).
            hearts.add(Heart(sprite, random.nextFloat(), now + i * lifetime / count))
        }
        timer.start()
    }

    private fun onFrame() {
        if (isDisposed()) return
        val now = System.currentTimeMillis()
        // the world's wind drifts the hearts sideways, up to a tenth of the width at 10 m/s
        val wind = context.getWindSpeed()
        // Example: a 5 m/s wind in a 400 px wide view drifts a heart 20 px over its rise. NaN
        // drifts nothing, and a negative wind drifts left.
        val drift = if (wind.isNaN()) 0f else Math.min(wind, 10f) / 100f * getWidth()
        for (heart in hearts) {
            var t = (now - heart.born) / lifetime.toFloat()
            // A finished heart starts over from the bottom, at the same x.
            if (t >= 1f) {
                heart.born = now
                t = 0f
            }
            val sprite = heart.sprite
            // A heart whose birth is still ahead stays hidden.
            sprite.setVisible(t >= 0f)
            if (t < 0f) continue
            // The scale grows with x, so hearts further right are larger.
            val scale = minScale + (maxScale - minScale) * heart.x
            sprite.setScale(scale)
            sprite.setX(heart.x * getWidth() + drift * t)
            sprite.setY(getHeight() * (1f - t))
            // in over the first fifth, out over the last
            sprite.setAlpha(maxAlpha * Math.min(1f, Math.min(t * 5f, (1f - t) * 5f)))
        }
    }

    override fun doDispose() {
        // The timer goes first, so no frame runs over the cleared list.
        timer.dispose()
        hearts.clear()
        super.doDispose()
    }
}
