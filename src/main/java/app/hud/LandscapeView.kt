/*
 * Builds the abstract weather landscape screen and the HUD drawn over it. `preload` creates the
 * landscape controller and adds its host, then the HUD container, as children. It then creates the
 * overlay helpers and hooks the landscape listeners before calling the subclass `initViews`. Most
 * controllers are `lateinit` and are filled in by subclasses during `initViews`, so panel-mode and
 * drag callbacks must only run after preload. The drag callbacks share `openProgress`,
 * `scrollStart` and `needsInspectorUpdate` to move the inspector folder along with the panel drag.
 * `activeCount` counts balloons on screen, and `changeDispatcher` fires when it crosses zero.
 * `doBeforeChildrenDispose` undoes the subscriptions and disposes owned parts, with guards for a
 * view that was never preloaded.
 */
package app.hud

import app.settings.BaseWindow
import app.weather.ForecastWeather
import landscapeui.Balloon
import landscapeui.ForecastPanelLayout
import landscapeui.LandscapeController
import monitor.NanoMonitorView
import landscapeui.ParallaxPanelController
import copyright.CopyrightBar
import eventbox.AnimatedOverlayView
import debugui.DebugPanelController
import baseview.BaseLandscapeView
import game.Game
import yo.lib.mp.gl.landscape.core.LandscapeContext
import app.photo.landscape.SmoothGradientCover
import app.photo.landscape.WeatherStyle
import app.util.FeatureCheck
import mainscreen.HeartView
import screen.HostScreen
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.HudReadConflict
import rs.lib.mp.pixi.SolidRect
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.TouchPoint
import core.DevFlags
import core.ErrorReporter
import core.AppContext
import preload.PreloadTask
import tween.Tween
import animation.Tweens
import mathutil.MathUtil
import yo.lib.gl.ui.inspector.InspectorFolder
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.landscape.core.Landscape as GlLandscape
import yo.lib.mp.model.options.UiOptions

abstract class LandscapeView(awin: BaseWindow) : BaseLandscapeView(awin) {
    
    /**
     * Layer codes for `addBackdropAtLayer`: `modeAbove` puts the backdrop just over the HUD
     * container, and any other value puts it just under.
     */
    companion object {
        private var modeAbove = 1
        private var modeBelow = 2
    }
    
    val appWindow: BaseWindow = awin
    /**
     * Dispatched with a null event only when `hasActiveItems()` changes, not on every count
     * change.
     */
    @JvmField
    val changeDispatcher: Signal<Event> = Signal()
    
    @JvmField
    protected val backdrop: SolidRect = SolidRect().apply { setColor(0x0) }
    
    /**
     * Used as the top edge for balloon anchors and heart views.
     */
    var panelOffset: Float = 0f

    /**
     * Starts as NaN, which equals no float, so the first `animateYOffset` call is never skipped.
     */
    private var lastYOffset = Float.NaN

    
    /**
     * Reads through `landscapeController`, so it is only usable after preload.
     */
    val landscapeContext: LandscapeContext
        get() = landscapeController.getLandscapeContext()

    lateinit var alarmPromptController: AlarmPrompt
        protected set

    lateinit var parallaxPanelController: ParallaxPanelController
        protected set

    lateinit var inspectorFolderController: ForecastPanelLayout
        protected set

    lateinit var landscapeController: LandscapeController

    var cardController: CardController? = null
        protected set

    lateinit var infoFlowController: WeatherInfoLayout
        protected set

    protected var summaryController: TopTabBar? = null

    lateinit var liveButtonController: LiveButtonController
        protected set

    lateinit var nanoMonitor: NanoMonitorView
    
    lateinit var eventBox: AnimatedOverlayView
    
    lateinit var forecastPanelController: ForecastPanelController
        protected set

    /**
     * Created lazily by the first `animateYOffset` call and then reused.
     */
    private var heightTween: Tween? = null

    lateinit var debugPanelController: DebugPanelController
        protected set
    
    protected lateinit var copyrightBar: CopyrightBar

    protected lateinit var timeBarContainer: DisplayObjectContainer

    lateinit var timeBarController: TimeBarController
        protected set

    lateinit var timeIndicatorController: TimeIndicatorController
        protected set

    lateinit var precipitationChanceController: PrecipitationLabel
        protected set
    
    lateinit var refreshSwitchController: PullRefreshController
        protected set

    lateinit var reportWeatherButton: ReportWeatherButton
        protected set
    
    lateinit var restoreLandscapeViewButtonController: RestoreViewButton
        protected set
    
    /**
     * Created in preload; `updateHudConflictLayout` keeps its conflict y current.
     */
    private lateinit var hudReadConflict: HudReadConflict

    private var arrowIndicator: SmoothGradientCover? = null

    @JvmField
    protected var game: Game? = null
    
    /**
     * Folder open progress captured at drag start; `onPanelDrag` adds the drag delta to it.
     */
    private var openProgress = 0f
    
    /**
     * Panel drag value at drag start, subtracted so only the movement since the start counts.
     */
    private var scrollStart = 0f

    /**
     * Set by `onPanelDragStart` when this drag should move the inspector folder, and cleared by
     * `onPanelDragEnd`.
     */
    private var needsInspectorUpdate = false
    
    /**
     * Number of balloons shown by `showMessage` whose finish event has not fired yet.
     */
    private var activeCount: Int = 0

    /**
     * The refresh is posted to the main thread, and the view may be disposed before it runs, hence
     * the `isDisposed` check.
     */
    protected val reloadListener: EventListener<Event> = EventListener {
        AppContext.get().getMainThreadController().post {
            if (!this@LandscapeView.isDisposed) {
                refreshLandscapeControls()
            }
        }
    }

    /**
     * On a landscape swap, moves `layoutListener` from the old landscape to the new one so only
     * the current landscape drives layout, then recomputes the conflict line.
     */
    private val landscapeChangeListener = EventListener<Event> {
        if (currentLandscape != getLandscape()) {
            currentLandscape?.onChange?.remove(layoutListener)
            currentLandscape = getLandscape()
            getLandscape().onChange.add(layoutListener)
        }
        updateHudConflictLayout()
    }

    private var currentLandscape: GlLandscape? = null

    private val layoutListener = EventListener<Any> {
        updateHudConflictLayout()
    }

    protected open fun refreshLandscapeControls() {
        // The fragment cast is nullable, so with no fragment nothing is refreshed.
        val fragment: HostScreen? = appWindow.fragment as HostScreen?
        fragment?.refreshLandscape()
    }
    
    /**
     * Builds a themed balloon centred horizontally; showing it and counting it is left to
     * `showMessage`.
     */
    private fun createBalloon(text: String): Balloon {
        val uiManager = appWindow.stageHost.getStage().uiManager
        
        val theme: WeatherStyle = uiManager.getTheme() as WeatherStyle
        val parts = getLandscape().getRootPart()
        val container = parts.view.getContent()

        // The splitter y is in landscape content coordinates; it goes to global and then to this
        // view's local space through `tempPoint`.
        tempPoint.y = parts.getSplitterY()
        container.localToGlobal(tempPoint, tempPoint)
        globalToLocal(tempPoint, tempPoint)
        
        val splitterY = tempPoint.y
        
        val balloon = Balloon(theme, this)
        
        balloon.setAnchorX(width / 2f)
        var y = panelOffset
        balloon.setAnchorY(y)
        // If the splitter is below the anchor, the anchor moves down by 20% of the gap; with
        // `panelOffset` 100 and splitter 600 the anchor ends at 200.
        if (!java.lang.Float.isNaN(splitterY) && y < splitterY) {
            val shift = (splitterY - y) * 0.2f
            y += shift
            balloon.setAnchorY(y)
        }
        balloon.setArrowStyle(Balloon.defaultArrowStyle())
        balloon.setPaddingFactor(1.2f)
        balloon.setRadiusFactor(2.4f)
        balloon.setLifetime(4000L)
        
        val alpha = uiManager.get("alpha") as Float
        val color = uiManager.get("color") as Int?
        if (color == null) {
            ErrorReporter.setKey("scheme", uiManager.getScheme().toString())
            throw IllegalStateException("color is null, see scheme variable")
        }
        balloon.setBackgroundColor(color)
        balloon.setBackgroundAlpha(alpha)

        val field = balloon.getTextField()
        field.setText(text)
        val maxTextWidth = 600f
        // The limit scales with the UI scale; at scale 2 the text may be 1200 wide.
        field.setMaxWidth(maxTextWidth * uiManager.getScale())
        
        // The landscape fades out while the balloon is shown and fades back in when it hides
        val host = getLandscape().getRootPart().getTweenHost()
        val tween = host.getAlphaTween()
        tween.setTargetValue(0f)
        tween.setDuration(1000L)
        tween.start()
        // Runs once when the balloon hides and starts a 2000 ms fade back to full alpha, unless
        // the view is already disposed.
        balloon.onHide().once { e: Any? ->
            if (!this@LandscapeView.isDisposed) {
                val tween: Tween = host.getAlphaTween()
                tween.setTargetValue(1f)
                tween.setDuration(2000L)
                tween.start()
            }
        }
        
        return balloon
    }

    /**
     * Recomputes the HUD conflict y from the landscape manifest; `checkNotNull` throws if the
     * landscape has no info.
     */
    open fun updateHudConflictLayout() {
        val manifest = checkNotNull(getLandscape().getInfo()).manifest
        val y = manifest.defaultView.hudConflictLevel.toInt()
        var conflictGlobalY = -1

        // A level of -1 means no conflict and is passed on as -1.
        if (y != -1) {
            val parts = getLandscape().getRootPart()
            val container = parts.view.getContent()
            // Level 100 with vector scale 2, content height 500, container scale 1 and view height
            // 800 gives 1 × (200 − 500) + 800 = 500.
            conflictGlobalY =
                (container.getScale() * (y * parts.getVectorScale() - parts.getContentHeight()) + height).toInt()
        }
        hudReadConflict.setConflictY(conflictGlobalY)
    }

    /**
     * Notifies only on a zero/non-zero transition; 1→2 stays silent, while 1→0 and 0→1 dispatch.
     */
    private fun updateActiveCount(i: Int) {
        if (activeCount == i) return
        val hadActiveItems = hasActiveItems()
        activeCount = i
        if (hadActiveItems != hasActiveItems()) {
            changeDispatcher.dispatch(null)
        }
    }

    fun hasActiveItems(): Boolean {
        return activeCount != 0
    }

    /**
     * The count goes up before the balloon shows and down on its finish event, whose listener is
     * registered before `show`.
     */
    fun showMessage(text: String) {
        val balloon = createBalloon(text)
        balloon.onFinish().once(object : EventListener<Any> {
            override fun onEvent(event: Any?) {
                updateActiveCount(this@LandscapeView.activeCount - 1)
            }
        })
        updateActiveCount(activeCount+1)
        balloon.show()
    }


    /**
     * Only dev or debug builds react; they pass the double tap to the host screen and mark the
     * event consumed.
     */
    fun onDoubleTouch(event: Event) {
        if (DevFlags.isDevBuild || DevFlags.isDebug) {
            val fragment = appWindow.fragment as HostScreen
            fragment.onDevDoubleTouch()
            event.consumed = true
        }
    }
    
    /**
     * Creates the gradient cover on first use and returns the same instance afterwards.
     */
    protected fun getArrowIndicator(): SmoothGradientCover {
        val current = arrowIndicator
        if (current != null) {
            return current
        }
        val cover = SmoothGradientCover()
        cover.direction = 3
        arrowIndicator = cover
        return cover
    }
    
    protected abstract fun initViews()
    
    /**
     * Order matters: the landscape host is added before the HUD container so the HUD draws on top.
     * The event box, monitor and conflict helper exist before `initViews`, so subclasses can use
     * them there.
     */
    override fun preload(preloadTask: PreloadTask) {
        super.preload(preloadTask)
        landscapeController = LandscapeController(appWindow, getLandscapeHost(), preloadTask.getContentTask())
        landscapeController.load(preloadTask.getLandscapeTask())
        val landscapeHost = landscapeController.getLandscapeHost()
        addChild(landscapeHost)
        landscapeHost.getTouchController().onDoubleTap.subscribe(this::onDoubleTouch)

        addChild(getHudContainer())
        
        copyrightBar = CopyrightBar(this)

        eventBox = AnimatedOverlayView(appWindow)

        val soundHost = landscapeController.getLandscapeContext()
        nanoMonitor = NanoMonitorView(soundHost)
        hudReadConflict = HudReadConflict()
        // `currentLandscape` is recorded so `landscapeChangeListener` can detect a swap and detach
        // from the old landscape.
        landscapeHost.onLandscapeChange.add(landscapeChangeListener)
        val landscape = landscapeHost.getLandscape()
        landscape.onChange.add(layoutListener)
        currentLandscape = landscape
        initViews()
        debugPanelController = DebugPanelController(appWindow)
        debugPanelController.start()

        parallaxPanelController = ParallaxPanelController(appWindow)
        parallaxPanelController.start()
        // Flushes queued thread-controller work once setup is complete.
        threadController.flush()
    }

    override fun doBeforeChildrenDispose() {
        // Touch subscription, HUD, overlays and the debug and parallax controllers exist only
        // after preload, so they are released only then.
        if (isPreloaded()) {
            getLandscapeHost().getTouchController().onDoubleTap.unsubscribe(this::onDoubleTouch)
        }
        backdrop.dispose()
        getLandscapeHost().onLandscapeChange.remove(landscapeChangeListener)
        currentLandscape?.let {
            it.onChange.remove(layoutListener)
            currentLandscape = null
        }
        if (isPreloaded()) {
            getHudContainer().dispose()
            eventBox.dispose()
            nanoMonitor.dispose()
            debugPanelController.dispose()
            parallaxPanelController.dispose()
            // Subclasses may never assign the pull-refresh controller, hence the extra
            // initialization check.
            if (::refreshSwitchController.isInitialized)
                refreshSwitchController.dispose()
        }
        // The landscape controller is made by preload, so a view disposed before it has none.
        if (::landscapeController.isInitialized)
            landscapeController.dispose()
    }
    
    override fun getPanelMode(): Int {
        return super.getPanelMode()
    }

    open fun requireHudReadConflict(): HudReadConflict {
        return hudReadConflict
    }

    open fun setBackdropInteractive(isInteractive: Boolean) {
        backdrop.setInteractive(isInteractive)
    }
    
    open fun setBackdropVisible(isVisible: Boolean) {
        addBackdropAtLayer(isVisible, modeAbove)
    }
    
    open fun addBackdropAtLayer(isVisible: Boolean, mode: Int) {
        // Above uses the HUD index + 1; below uses the HUD index itself, so insertion pushes the
        // HUD up one place.
        val index = if (mode == modeAbove) children.indexOf(getHudContainer()) + 1 else children.indexOf(getHudContainer())
        DisplayUtil.addOrRemoveChild(this, backdrop, isVisible, index)
        // Alpha is reset to 0.5 on every call, shown or hidden.
        backdrop.setAlpha(0.5f)
        invalidate()
    }

    /**
     * Settles the inspector folder after a tracked drag: at exactly 0 or 1 it completes, otherwise
     * it snaps to the nearer state, so 0.6 opens. It then re-enables the panels disabled at drag
     * start.
     */
    override fun onPanelDragEnd() {
        if (needsInspectorUpdate) {
            needsInspectorUpdate = false
            val progress = inspectorFolderController.getOpenProgress()
            if (progress == 0f || progress == 1f) {
                inspectorFolderController.completeDrag()
            } else {
                val toOpen = progress > 0.5
                inspectorFolderController.finishDrag(toOpen)
            }
        }
        forecastPanelController.getOrCreatePanel().setInteractive(true)
        timeBarController.getOrCreateTimeBar().setInteractive(true)
    }

    /**
     * Progress is open progress plus the movement since the start, clamped to [0, 1]; start 0,
     * `scrollStart` 0.2 and value 0.5 give 0.3.
     */
    override fun onPanelDrag(value: Float) {
        timeBarController.getTimeBar().cursor.alphaPhase = value
        if (needsInspectorUpdate) {
            val progress = MathUtil.min(1f, MathUtil.max(0f, openProgress+value-scrollStart))
            inspectorFolderController.setOpenProgress(progress)
        }
    }

    /**
     * Decides whether this drag moves the inspector folder and freezes panel input until the drag
     * ends.
     */
    override fun onPanelDragStart(value: Float, toOpen: Boolean) {
        val requiredStage = requireStage()

        scrollStart = value
        val isPortraitOrientation = requiredStage.isPortraitOrientation
        // Large devices in landscape orientation never link the folder to the panel drag.
        val isEnabled = !(FeatureCheck.isLarge() && !isPortraitOrientation)

        val folder: InspectorFolder = checkNotNull(inspectorFolderController.getFolder())
        // Tracking needs the folder animating or the inspector option visible, and the drag must
        // head to the opposite of the folder's current state.
        needsInspectorUpdate = isEnabled && ((inspectorFolderController.isAnimating() || UiOptions.Hud.inspector.isVisible()) && folder.isOpen() != toOpen)
        if (needsInspectorUpdate) {
            if (!toOpen) {
                inspectorFolderController.getFolderView().setExpandable(false)
            }
            // Starts from the folder's settled state, or from its live progress if it is
            // mid-animation.
            openProgress = if (folder.isOpen()) 1f else 0f
            if (inspectorFolderController.isAnimating()) {
                openProgress = inspectorFolderController.getOpenProgress()
            }
            inspectorFolderController.startDrag(toOpen)
        }
        forecastPanelController.getOrCreatePanel().setInteractive(false)
        timeBarController.getOrCreateTimeBar().setInteractive(false)
    }
    
    /**
     * Animates the HUD container to y over 250 ms and skips repeated targets.
     */
    protected fun animateYOffset(y: Float) {
        if (lastYOffset == y) {
            return
        }
        lastYOffset = y
        var heightTween = heightTween
        // On the first call the container jumps straight to y, so the new tween starts from there.
        if (heightTween == null) {
            heightTween = Tweens.createYTween(getHudContainer())
            heightTween!!.setDuration(250L)
            this.heightTween = heightTween
            getHudContainer().y = y
        }
        heightTween!!.setTargetValue(y)
        // A running tween is cancelled before restarting with the new target.
        if (heightTween!!.isRunning()) {
            heightTween!!.cancel()
        }
        heightTween!!.start()
    }

    /**
     * A repeated mode is a no-op; otherwise every mode-dependent controller refreshes, and all of
     * them must have been set by `initViews`.
     */
    override fun setPanelMode(panelMode: Int) {
        if (super.getPanelMode() == panelMode) {
            return
        }
        super.setPanelMode(panelMode)
        liveButtonController.update()
        timeIndicatorController.refresh()
        inspectorFolderController.update()
        restoreLandscapeViewButtonController.update()
        precipitationChanceController.refresh()
        infoFlowController.refresh()
        reportWeatherButton.refreshVisibility()
    }

    fun removeGame() {
        // Throws if no game was added.
        val game = checkNotNull(this.game)
        removeChild(game)
        invalidate()
    }

    fun addGame(game: Game) {
        addChild(game)
        this.game = game
        invalidate()
        // Applies the invalidated layout right away so the game is laid out at once.
        apply()
    }

    /** The home controls: the search widget, that shows the location and asks for a home. */
    fun getHomeControls(): ForecastWeather = forecastWeather as ForecastWeather

    /**
     * Sizes the heart effect from `panelOffset` down to the splitter when the splitter lies below
     * it, else to the full view height.
     */
    fun createHeartView(): HeartView {
        val width = this.width
        var height = this.height
        var top = panelOffset
        val landscapeParts = getLandscape().getRootPart()
        val container = landscapeParts.view.getContent()
        val point = TouchPoint()
        point.y = landscapeParts.getSplitterY()
        container.localToGlobal(point, point)
        globalToLocal(point, point)
        val splitterY = point.y
        if (!splitterY.isNaN() && this.panelOffset < splitterY) {
            height = splitterY - top
        }
        val dpiScale = checkNotNull(stage).uiManager.getScale()
        // Minimum height is 200 × DPI scale, grown evenly on both sides; at scale 1 a height of
        // 120 moves the top up 40 and becomes 200.
        val minHeight = 2f * 100f * dpiScale
        if (height < minHeight) {
            val excess = (minHeight - height) / 2
            top -= excess
            height = minHeight
        }
        val heartView = HeartView(landscapeController.getLandscapeContext())
        heartView.setSymbolName("Heart")
        heartView.x = 0f
        heartView.y = top
        heartView.setWidth(width)
        heartView.setHeight(height)
        val textures = CoreStage.getThreadInstance().coreTexturesRepo.uiTexturesTask.spriteTree
        // Throws if the UI sprite tree is not loaded yet.
        val spriteTree = checkNotNull(textures)
        val textureBitmap = spriteTree.createSprite(heartView.getSymbolName()) as TextureBitmap
        // Minimum scale makes a heart 20 × DPI scale wide against the texture width; the maximum
        // is twice that.
        val heartSize = dpiScale * 10f * 2f
        heartView.setMinScale(heartSize / textureBitmap.width)
        heartView.setMaxScale(heartView.getMinScale() * 2f)
        // Hearts are fainter when the landscape state is dark.
        heartView.setMaxAlpha(if (landscapeContext.state.isDark()) 0.15f else 0.45f)
        heartView.setLifetime(6000L)
        heartView.setCount(7)
        return heartView
    }
}
