package landscapeui

import app.display.TextField
import app.hud.LandscapeView
import app.photo.landscape.WeatherStyle
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.SolidRect
import timer.DelayTimer

/**
 * A message balloon over the landscape view: the text on a rounded background whose arrow points
 * up at the anchor. Shown, it stays for its lifetime, then hides ([onHide]) and leaves the view
 * ([onFinish]).
 */
class Balloon(private val theme: WeatherStyle, private val view: LandscapeView) : UiControl() {
    /** The arrow's size, in text heights, and whether it points up from the balloon's top. */
    class ArrowStyle(val sizeFactor: Float, val pointsUp: Boolean)

    companion object {
        @JvmStatic
        fun defaultArrowStyle(): ArrowStyle = ArrowStyle(0.5f, true)
    }

    private val background = SolidRect()
    private val arrow = SolidRect()
    private val txt = TextField(theme.getSmallFontStyle())
    private val onHideSignal = Signal<Any>()
    private val onFinishSignal = Signal<Any>()
    private var anchorX = 0f
    private var anchorY = 0f
    private var arrowStyle = defaultArrowStyle()
    private var paddingFactor = 1f
    private var radiusFactor = 1f
    /**
     * Three seconds by default.
     */
    private var lifetime = 3000L
    private var timer: DelayTimer? = null

    init {
        name = "balloon"
        // The balloon takes no touches of its own.
        setInteractive(false)
        background.name = "background"
        arrow.name = "arrow"
        // Children draw in this order, so the text lies over the background and the arrow.
        addChild(background)
        addChild(arrow)
        addChild(txt)
    }

    fun setAnchorX(value: Float) {
        anchorX = value
        invalidate()
    }

    fun setAnchorY(value: Float) {
        anchorY = value
        invalidate()
    }

    fun setArrowStyle(value: ArrowStyle) {
        arrowStyle = value
        invalidate()
    }

    /** The padding around the text, in text heights. */
    fun setPaddingFactor(value: Float) {
        paddingFactor = value
        invalidate()
    }

    /** The corner radius, in paddings (the plain background shows no rounding yet). */
    fun setRadiusFactor(value: Float) {
        radiusFactor = value
        invalidate()
    }

    /** How long the balloon stays, in ms. */
    fun setLifetime(value: Long) {
        // Nothing is invalidated: only the next show() reads the lifetime.
        lifetime = value
    }

    fun setBackgroundColor(color: Int) {
        background.setColor(color)
        arrow.setColor(color)
    }

    fun setBackgroundAlpha(alpha: Float) {
        background.setAlpha(alpha)
        arrow.setAlpha(alpha)
    }

    fun getTextField(): TextField = txt

    fun onHide(): Signal<Any> = onHideSignal

    fun onFinish(): Signal<Any> = onFinishSignal

    /** Adds the balloon to the view and starts its lifetime. */
    fun show() {
        view.addChild(this)
        // Layout runs at once so size and position hold before the first draw.
        validate()
        // A single delayed call, lifetime ms after show.
        val t = DelayTimer(lifetime, 1)
        t.onTick.add(EventListener<Event> { hide() })
        timer = t
        t.start()
    }

    private fun hide() {
        timer?.dispose()
        timer = null
        setVisible(false)
        // onHide fires while the balloon is still in the view. onFinish fires after its removal
        // and before dispose.
        onHideSignal.dispatch(this)
        parent?.removeChild(this)
        onFinishSignal.dispatch(this)
        dispose()
    }

    /** The text in its padding, the arrow between the anchor and the box, the box centred on the anchor's x. */
    override fun doLayout() {
        // For example, text 100×20 with padding factor 1 and arrow factor 0.5 gives pad 20, arrow
        // 10, a 140×60 box and a total height of 70.
        val pad = txt.getHeight() * paddingFactor
        val arrowSize = txt.getHeight() * arrowStyle.sizeFactor
        val w = txt.getWidth() + 2 * pad
        val h = txt.getHeight() + 2 * pad
        val top = if (arrowStyle.pointsUp) arrowSize else 0f
        background.setSize(w, h)
        background.setY(top)
        txt.setX(pad)
        txt.setY(top + pad)
        arrow.setSize(arrowSize, arrowSize)
        // The arrow sits centred across the box.
        arrow.setX((w - arrowSize) / 2f)
        arrow.setY(if (arrowStyle.pointsUp) 0f else h)
        setSizeInternal(w, h + arrowSize, false)
        // With w 140 and anchorX 200, x is 130.
        setX(anchorX - w / 2f)
        // Pointing up, the balloon's top is at the anchor. Pointing down, its bottom is.
        setY(if (arrowStyle.pointsUp) anchorY else anchorY - h - arrowSize)
    }
}
