package baseview

import app.hud.LandscapeView
import app.settings.BaseWindow
import context.LocationContext
import mainscreen.HeartView
import preload.PreloadTask
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.ui.HudReadConflict
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.SolidRect
import rs.lib.mp.pixi.TouchPoint
import screen.HostScreen
import core.AppContext
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeHost

/**
 * The window's landscape view before its HUD: the landscape host that shows the landscape, the HUD
 * container laid over it, the panel below the landscape (its mode and its drag, which the window's
 * parallax panel controller drives) and the layout state that the screens read while they place the
 * HUD (layout mode, gaps, the HUD's bottom).
 */
abstract class BaseLandscapeView(private val window: BaseWindow) : UiControl() {
    /** A scratch point for coordinate conversions. */
    @JvmField
    protected val tempPoint = TouchPoint()


    /** The HUD over the landscape; its swipe collapses it. */
    @JvmField
    val hudContainer = HudContainer()

    /** The window's location, its moment model and weather, that the HUD shows. */
    val viewContext = ViewContext()

    /** Told after each layout, when every HUD control has its place. */
    val onAfterLayout = Signal<Event>()

    /**
     * Set only by preload() and never reset; overrides must call super or the view never counts as
     * preloaded.
     */
    private var preloaded = false
    private var panelMode = 0

    /** 0 the phone layout, 2 the square layout (the landscape a square at the bottom, the HUD above it). */
    var layoutMode = 0
        set(value) {
            // Setting the same mode again does not trigger a relayout.
            if (field == value) return
            field = value
            invalidate()
        }

    /**
     * Gaps between HUD parts. lowerContentTop is hudBottom + largeGap: 300 + 16 gives 316.
     */
    var largeGap = 0f
    var smallGap = 0f

    /** The bottom of the HUD's controls, set by the layout. */
    var hudBottom = 0f

    /** Whether the size changed since the last layout. */
    protected var wasResized = false
        private set

    /** Where the content under the HUD (alerts, map) starts. */
    val lowerContentTop: Float
        get() = hudBottom + largeGap

    /** The search widget at the top of the phone screen. */
    protected lateinit var forecastWeather: UiControl

    /** The tutorial hint under the HUD, shown until the tutorial is complete. */
    protected val tutorialController = TutorialController(hudContainer)

    /** Slots of the notice line, the radar map and the message bubble; empty until their features put a view in. */
    protected val noticeController = ViewSlot()
    protected val mapController = ViewSlot()
    protected val bubbleController = ViewSlot()

    /** The bar at the bottom of the portrait screen. */
    protected val bottomBar: UiControl by lazy {
        val bar = UiControl()
        bar.name = "bottomBar"
        // Black at 40% alpha, so the landscape shows through the bar.
        bar.setDefaultSkin(SolidRect().apply { setColor(0x000000); setAlpha(0.4f) })
        bar
    }

    /** Hearts over the landscape while the "have fun" option is on. */
    protected val haveFunView: HeartView by lazy { (this as LandscapeView).createHeartView() }

    /** A debug strip under the landscape. */
    protected val debugOverlay: SolidRect by lazy { SolidRect().apply { name = "debugOverlay" } }

    /** Opens the location search when the tab bar's title is tapped. */
    protected val topTabBarListener = EventListener<Event> {
        // The tap is handled on the main thread. The view may be disposed by then, and the
        // window's fragment must be a HostScreen.
        AppContext.get().getMainThreadController().post {
            if (!isDisposed) (window.fragment as HostScreen).openLocationSearch(false)
        }
    }

    init {
        name = "landscapeView"
        // Swipes anywhere on the landscape view reach the HUD's swipe controller.
        hudContainer.swipeController.attachTo(this)
    }

    open fun preload(preloadTask: PreloadTask) {
        preloaded = true
    }

    fun isPreloaded(): Boolean = preloaded

    /** The HUD controls exist once preloaded. */
    val isViewsCreated: Boolean
        get() = preloaded

    /** The window's landscape host, that shows the landscape under the HUD. */
    fun getLandscapeHost(): LandscapeHost = window.getLandscapeHost()

    fun getLandscape(): Landscape = getLandscapeHost().getLandscape()

    fun getHudContainer(): HudContainer = hudContainer

    /** The HUD's screen: hiding it and its swipe. */
    fun getStageScreen(): HudContainer = hudContainer

    fun getMode(): Int = layoutMode

    /** Where the HUD reads badly over the landscape. */
    override fun getHudReadConflict(): HudReadConflict = (this as LandscapeView).requireHudReadConflict()

    /** Whether the HUD is collapsed, so the weather info under it is hidden. */
    fun isInfoFlowHidden(): Boolean = hudContainer.isCollapsed()

    /** 0 while the panel under the landscape is closed, 1 while open. */
    open fun getPanelMode(): Int = panelMode

    open fun setPanelMode(panelMode: Int) {
        this.panelMode = panelMode
        invalidate()
    }

    /** A drag of the panel began at the progress (0 closed, 1 open), toward opening or closing it. */
    open fun onPanelDragStart(value: Float, toOpen: Boolean) {
    }

    /** The panel was dragged to the progress. */
    open fun onPanelDrag(value: Float) {
    }

    /** The panel was let go. */
    open fun onPanelDragEnd() {
    }

    /** How far the HUD is shown as it slides, 0 hidden, 1 shown. */
    open fun updateProgress(progress: Float) {
    }

    override fun setSizeInternal(width: Float, height: Float, dispatch: Boolean) {
        // The size is compared before super stores the new one; a call with an unchanged size
        // leaves the flag as it was.
        if (width != getWidth() || height != getHeight()) wasResized = true
        super.setSizeInternal(width, height, dispatch)
    }

    override fun layout() {
        super.layout()
        // Cleared only after super.layout(), so layout code in subclasses can still read
        // wasResized; listeners of onAfterLayout then see it false.
        wasResized = false
        onAfterLayout.dispatch(Event("afterLayout"))
    }

    /** What the view shows: the window's location context. */
    inner class ViewContext {
        /**
         * Read through the window on each access, so it follows the window's current location
         * context.
         */
        val model: LocationContext
            get() = window.getLocationContext()
    }

    /** A place for a feature's view; null while the feature shows nothing. */
    class ViewSlot {
        var view: UiControl? = null
    }

    /** The top of the HUD: the search widget, under which hints are placed. */
    fun getHeader(): UiControl = forecastWeather

    private val stageModel = StageModel()

    /** The landscape view's state on the stage. */
    fun getStageModel(): StageModel = stageModel

    /**
     * The landscape view's state on the stage: its model tells whether the user is transforming
     * (moving, zooming) the landscape, which the restore-view button follows. This edition's
     * landscapes take no transform gestures, so it stays still.
     */
    class StageModel {
        private val model = Model()

        fun getModel(): Model = model

        class Model {
            val transformingChange = Signal<Any?>()
            private var transforming = false

            fun isTransforming(): Boolean = transforming
        }
    }
}
