/*
 * Serves as the root of a display tree bound to the thread that builds it: construction registers
 * the stage in a per-thread map that getCurrentStage reads, and disposal removes it. Platform
 * input enters through the handle methods, which forward scroll and scale events to signals and
 * touches to the interaction manager. setSize updates dimensions and orientation and signals a
 * resize, while a repeating timer raises onHalfDayTick. The managers are built lazily on first
 * read, and only the font manager comes from the subclass.
 */
package rs.lib.mp.pixi

import font.FontManager
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.display.BoxManager
import rs.lib.mp.gl.ui.UiManager
import core.Dispatcher
import timer.DelayTimer

abstract class GlStage(
    renderer: Renderer
) : DisplayObjectContainer() {
    /**
     * Builds a concrete stage for a given renderer, since GlStage itself is abstract.
     */
    interface StageFactory {
        fun create(renderer: Renderer): GlStage
    }

    var renderer: Renderer = renderer
    val onGlScroll = Signal<ScrollEvent>()
    val onGlScale = Signal<ScaleEvent>()
    val threadId: Long = Dispatcher.currentThreadId()
    private var halfDayTimer: DelayTimer

    /**
     * Runs before the properties declared below it are set, so it must not read them; the timer
     * setup sits in a later init block, after tickHalfDay exists.
     */
    init {
        ourThreadToInstance[threadId] = this
        setStage(this)
    }

    private val tickHalfDay = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            onHalfDayTick.dispatch(null)
        }
    }
    /** A new colour transform, the identity, for a caller to change. */
    fun getColorVector(): FloatArray = ColorUtils.newColorTransform()

    var tempColorTransform = ColorUtils.newColorTransform()
    var tempColorTransform1 = ColorUtils.newColorTransform()
    var tempColorTransform2 = ColorUtils.newColorTransform()
    @JvmField
    var onResize = Signal<Event>()
    var onKey = Signal<Any?>()
    var onHalfDayTick = Signal<Any?>()
    val backgroundColorArray = floatArrayOf(0.0f, 0.0f, 0.0f)
    /**
     * Setting the packed 0xRRGGBB value also fills backgroundColorArray with 0..1 channels, e.g.
     * 0xFF8000 gives 1.0, about 0.502 and 0.0; bits above the low 24 are ignored.
     */
    var backgroundColor = 0
        set(value) {
            field = value
            backgroundColorArray.let {
                it[0] = (value shr 16 and 0xff) / 255f
                it[1] = (value shr 8 and 0xff) / 255f
                it[2] = (value and 0xff) / 255f
            }
        }

    var width = 0
        private set
    var height = 0
        private set

    var isPortraitOrientation = false
    /**
     * 1 when portrait, otherwise 2.
     */
    val orientation: Int
        get() = if (isPortraitOrientation) 1 else 2

    /**
     * Children added here get this stage as their root, and removeChild clears it again.
     */
    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        child.setStageRoot(this)
    }

    override fun addChildAt(child: DisplayObject, index: Int) {
        super.addChildAt(child, index)
        child.setStageRoot(this)
    }

    open fun doCreateInteractionManager(): InteractionManager {
        return InteractionManager(this)
    }

    open fun doCreateRsBoxManager(): BoxManager {
        return BoxManager(this)
    }

    abstract fun doCreateFontManager(): FontManager

    open fun doCreateUiManager(): UiManager {
        return UiManager(this)
    }

    /**
     * Removes the map entry only if it still points to this stage. Reading the lazy managers here
     * creates any not yet built just to dispose them.
     */
    override fun doDispose() {
        ourThreadToInstance.remove(threadId, this)
        fontManager.dispose()
        uiManager.dispose()
        boxManager.dispose()
        halfDayTimer.event.remove(tickHalfDay)
        halfDayTimer.dispose()
    }

    fun handleScaleEvent(glEvent: ScaleEvent) {
        onGlScale.dispatch(glEvent)
    }

    fun handleScrollEvent(rsScrollEvent: ScrollEvent) {
        onGlScroll.dispatch(rsScrollEvent)
    }

    fun handleTouchEvent(rsEvent: RsMotionEvent, time: Long) {
        interactionManager.handleEvent(rsEvent, time)
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        child.setStageRoot(null)
    }

    /**
     * Repeating the current size does nothing, so onResize fires only on a real change. A square
     * counts as portrait: 600x600 sets isPortraitOrientation to true.
     */
    fun setSize(width: Int, height: Int) {
        if (this.width == width && this.height == height) {
            return
        }
        this.width = width
        this.height = height
        isPortraitOrientation = width <= height
        onResize.dispatch(null)
    }

    /**
     * Only the children are updated; the count is read once before the loop.
     */
    override fun updateTransform() {
        val childCount = children.size
        for (i in 0 until childCount) {
            children[i].updateTransform()
        }
    }

    val interactionManager: InteractionManager by lazy { InteractionManager(this) }
    val boxManager: BoxManager by lazy { BoxManager(this) }
    val fontManager: FontManager by lazy { doCreateFontManager() }
    val uiManager: UiManager by lazy { UiManager(this) }

    /**
     * Must stay below tickHalfDay's declaration, since initializers run top to bottom and the
     * listener would not yet be set above it.
     */
    init {
        // fires every 12 hours
        halfDayTimer = DelayTimer(43_200_000L).also {
            it.event.add(tickHalfDay)
            it.start()
        }
        isInteractive = true
    }

    companion object {
        private val ourThreadToInstance = hashMapOf<Long, GlStage>()

        /**
         * Throws IllegalStateException if no stage is registered for the calling thread, for
         * example after it was disposed.
         */
        fun getCurrentStage(): GlStage {
            return checkNotNull(ourThreadToInstance[Dispatcher.currentThreadId()])
        }
    }
}
