package app.settings

import app.hud.LandscapeView
import app.model.ObservableModel
import rs.lib.mp.pixi.SpriteTree
import app.sound.SoundManager
import context.LocationContext
import core.AppContext
import core.Dispatcher
import core.ErrorReporter
import core.Logger
import debugui.StageHost
import preload.PreloadTask
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.RsThread
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.gl.landscape.core.LandscapeLoadTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentWeatherController

/**
 * The window framework ("App" in its messages): a window shows a location's landscape and HUD on a
 * GL stage. It is created on a stage host, preloads its content once the stage exists, starts, and
 * is resumed and paused with its host; subclasses take part through the do* hooks. Its data is the
 * moment model (told on onDataChange); its status is its state (told on onStatusChange).
 *
 * Threads: the do* hooks of creation, start, resume and pause run on the main thread; the preload,
 * the stage and the window model live on the window thread, the stage's GL thread.
 */
abstract class AbstractWindow(val clientItem: String) : ObservableModel() {
    /** Dispatched once the window has started. */
    @JvmField
    val onStarted = Signal<Any?>()
    private val actions = WindowActions()
    private val launchParams = LaunchParams()
    private var host: StageHost? = null
    private var locationContext: LocationContext? = null
    private var landscapeHost: LandscapeHost? = null
    private var preloadTask: PreloadTask? = null
    private var startupTask: StartupTask? = null

    /** The window's view on the stage, made when the stage exists. */
    var pixiRoot: LandscapeView? = null

    private var pauseCount = 0
    private var created = false
    private var preloaded = false
    private var started = false
    private var disposing = false
    private var disposed = false
    private var loading = true
    // A window is born in the background and comes forward with its host's first resume.
    private var background = true
    /**
     * The background flag as it stood when the preload finished. start() compares it with
     * background so that a resume or pause arriving between the preload and the start is applied
     * once.
     */
    private var backgroundAtPreload = true

    /**
     * Throws until create() has set the location context. The context stays set after dispose.
     */
    val model: LocationContext
        get() = checkNotNull(locationContext) { "App not created" }

    /** The location context: the location, its moment model and its landscape context. */
    fun model(): LocationContext = model

    fun getLocationContext(): LocationContext = model

    fun getStageModel(): MomentModel = model.stageModel()

    fun getWeatherController(): MomentWeatherController = model.momentModel.weatherController

    /** The window's UI sprites (the heart, the tutorial's finger), once the preload has loaded them. */
    @JvmField
    var assets: SpriteTree? = null

    /** Whether the location's weather is being downloaded. */
    fun isWeatherUpdating(): Boolean = model.location.weather.getWeatherTask() != null

    /** Whether the moment shown is live time. */
    fun isLiveEnabled(): Boolean = model.momentModel.moment.isLive

    fun getLandscapeHost(): LandscapeHost = checkNotNull(landscapeHost)

    fun getLandscapeHostOrNull(): LandscapeHost? = landscapeHost

    private fun requireHost(): StageHost = checkNotNull(host) { "App not created" }

    /** The stage host that the window shows on. */
    fun windowHost(): StageHost = requireHost()

    /** The window's UI parts' models. */
    @JvmField
    val uiController = UiController()

    fun actions(): WindowActions = actions

    fun launchParams(): LaunchParams = launchParams

    /** 1 when the window is the app's main screen in an activity. */
    abstract fun mode(): Int

    /** The window thread: the stage's thread once the stage exists, the main thread before. */
    fun thread(): RsThread = host?.stageThread ?: Dispatcher.main()

    fun getThread(): RsThread = thread()

    fun getThreadController(): RsThread = thread()

    /**
     * False before the host's stage exists, and again once dispose has finished.
     */
    fun hasThreadController(): Boolean = host?.hasStage() == true && !disposed

    /**
     * True from create() on, even after dispose. sound() needs the location context.
     */
    fun hasSound(): Boolean = locationContext != null

    /** The window's sounds, those of its landscape context. */
    fun sound(): SoundManager = model.landscapeContext.soundManager

    fun preloadTask(): PreloadTask? = preloadTask

    fun setStartupTask(task: StartupTask) {
        startupTask = task
        task.start()
    }

    fun isCreated(): Boolean = created

    fun isPreloaded(): Boolean = preloaded

    /** The window model is loaded once the preload has finished. */
    fun isLoaded(): Boolean = preloaded && !disposed

    fun isStarted(): Boolean = started

    fun isDisposing(): Boolean = disposing

    fun isDisposed(): Boolean = disposed

    fun isLoading(): Boolean = loading

    /**
     * Status listeners are told only when the value actually changes.
     */
    fun setLoading(value: Boolean) {
        if (loading == value) return
        loading = value
        onStatusChange.dispatch(null)
    }

    /** Whether the window's host is not in the foreground (paused, or not resumed yet). */
    fun isPaused(): Boolean = background

    /** The stage state: 1 while loading, 2 when the window is paused, 3 once disposing, 0 when shown. */
    fun getState(): Int = when {
        // The checks run in this order, so a paused window that is still loading reports 2, and a
        // disposing window reports 3 whatever else holds.
        disposing -> 3
        background -> 2
        loading -> 1
        else -> 0
    }

    fun pauseCount(): Int = pauseCount

    fun setPauseCount(value: Int) {
        pauseCount = value
    }

    /** Adds [delta] to the pause count of the stage; see the subclass for the steps. */
    abstract fun requestPause(delta: Int)

    /**
     * Creates the window on the stage host: the location context, the landscape host and the
     * subclass's doInit. Preload starts as soon as the host's stage exists.
     */
    fun create(host: StageHost, locationContext: LocationContext) {
        Dispatcher.main().checkThread()
        if (debug) Logger.debug("App.create(), clientItem=$clientItem")
        this.host = host
        this.locationContext = locationContext
        created = true
        AppContext.get().onUpdate.add(updateListener)
        locationContext.momentModel.onChange.add(modelListener)
        doInit()
        // The preload waits for the host's stage to exist. It runs on the window thread, not in
        // this call.
        host.onStageReady(Runnable { preload() })
    }

    /** Runs on the window thread once the stage exists. */
    private fun preload() {
        // A window disposed before its stage came up never preloads.
        if (disposing) return
        val host = requireHost()
        // The mode has to be on the landscape context before the landscape host and the root are
        // built from it.
        model.landscapeContext.mode = mode()
        landscapeHost = LandscapeHost(model.landscapeContext)
        val root = doCreateRoot()
        pixiRoot = root
        host.setLandscapeView(root)
        val task = doCreatePreloadTask()
        preloadTask = task
        // On a failed preload, the error is reported and nothing else happens. The window stays
        // not preloaded and never starts, and resume() and pause() keep calling the hooks
        // directly.
        task.onFinishSignal.add {
            if (disposing) return@add
            val error = task.error
            if (error != null) {
                ErrorReporter.report(IllegalStateException("App preload failed: $error"))
                return@add
            }
            onPreloadFinish(task)
        }
        task.start()
    }

    private val stageResizeListener = EventListener<Event> {
        val stage = requireHost().stage
        pixiRoot?.setSize(stage.width.toFloat(), stage.height.toFloat())
    }

    private fun onPreloadFinish(task: PreloadTask) {
        val root = checkNotNull(pixiRoot)
        val stage = requireHost().stage
        // The root joins the stage only once the preload has finished, so nothing shows before
        // that.
        stage.addChild(root)
        // the root covers the stage
        root.setSize(stage.width.toFloat(), stage.height.toFloat())
        stage.onResize.add(stageResizeListener)
        root.preload(task)
        preloaded = true
        // Recorded now, before doPreloadFinish, so start() can tell whether the host moved in the
        // meantime.
        backgroundAtPreload = background
        doPreloadFinish()
        // A host that came forward during the preload plays from here on.
        if (!background) model.setPlay(true)
        // The start is posted to the main thread, where the do* hooks run. A dispose that gets
        // there first makes the start skip.
        Dispatcher.main().post {
            if (disposing) return@post
            start()
        }
    }

    private fun start() {
        started = true
        doStart()
        doStarted()
        // The host's resume or pause between the preload and the start is applied now.
        if (background != backgroundAtPreload) {
            if (background) doPause() else doResume()
        }
    }

    /** The host came to the foreground. */
    fun resume() {
        background = false
        onStatusChange.dispatch(null)
        // Between the preload and the start, the hooks are held back and start() applies the state
        // it finds. Before the preload, the hooks run directly.
        if (preloaded && !started) return
        doResume()
    }

    /** The host left the foreground. */
    fun pause() {
        background = true
        onStatusChange.dispatch(null)
        if (preloaded && !started) return
        doPause()
    }

    /** Called on the main thread at the host's regular checks, e.g. when it resumes. */
    fun update() {
        doUpdate()
    }

    /**
     * Shows the landscape with the id: loads it on the window thread and puts it on the landscape
     * host; an id that shows already is loaded again only when [force]d.
     */
    protected open fun doSelectLandscape(landscapeId: String, force: Boolean) {
        val landscapeHost = getLandscapeHost()
        // If the same landscape already shows, it is not loaded again unless forced.
        if (!force && landscapeHost.hasLandscape() && landscapeHost.getLandscape().getInfo().id == landscapeId) return
        val task = LandscapeLoadTask(requireHost().renderer, model.landscapeContext, landscapeId)
        task.onFinishSignal.add {
            val landscape = task.landscape
            // A failed load, or one finishing after dispose began, is not put on the host. A
            // landscape that did load is disposed here instead.
            if (disposing || landscape == null) {
                landscape?.dispose()
                return@add
            }
            landscapeHost.setLandscape(landscape)
        }
        task.start()
    }

    /** Shows the location with the id ("#home" for the home location); runs on the window thread. */
    fun selectLocation(locationId: String, force: Boolean) {
        if (disposing) return
        val location = model.location()
        if (!force && location.getId() == locationId) return
        location.select(locationId)
        // The landscape comes from the resolved location id, not from the id passed in.
        doSelectLandscape(YoModel.landscapeManager.resolveLandscapeIdForLocationId(location.getResolvedId()), force)
    }

    protected abstract fun doCreateRoot(): LandscapeView

    protected abstract fun doCreatePreloadTask(): PreloadTask

    protected abstract fun doInit()

    protected abstract fun doPreloadFinish()

    protected abstract fun doStart()

    protected abstract fun doStarted()

    protected abstract fun doUpdate()

    protected abstract fun doResume()

    protected abstract fun doPause()

    open fun dispose() {
        // A second dispose returns at once.
        if (disposed) return
        // Set first so that callbacks still pending (preload finish, start, landscape loads) see
        // it and stop.
        disposing = true
        // The resize listener exists only once the preload has finished.
        if (preloaded) requireHost().stage.onResize.remove(stageResizeListener)
        AppContext.get().onUpdate.remove(updateListener)
        locationContext?.momentModel?.onChange?.remove(modelListener)
        // A preloaded window's subclass disposes the stage host with the rest of what it loaded.
        if (!preloaded) host?.dispose()
        startupTask?.cancel()
        startupTask = null
        preloadTask?.let {
            // Only a running preload is cancelled, but it is disposed in every case.
            if (it.isRunning) it.cancel()
            it.dispose()
        }
        preloadTask = null
        locationContext?.dispose()
        onStarted.removeAll()
        disposed = true
    }

    inner class UiController {
        /** The model of the toolbar: the location shown. */
        val toolbarModel: LocationContext
            get() = model
    }

    /** The actions that the window's buttons trigger, set by the window. */
    class WindowActions {
        private var onLandscapeButton: (() -> Unit)? = null
        private var onUpgradeButton: (() -> Unit)? = null

        fun setOnLandscapeButton(action: () -> Unit) {
            onLandscapeButton = action
        }

        fun setOnUpgradeButton(action: () -> Unit) {
            onUpgradeButton = action
        }

        fun landscapeButtonClick() {
            onLandscapeButton?.invoke()
        }

        fun upgradeButtonClick() {
            onUpgradeButton?.invoke()
        }
    }

    /** What the window was launched for: a request (e.g. a command) from the launching intent. */
    class LaunchParams {
        private var request: String? = null

        fun request(): String? = request

        fun setRequest(value: String?) {
            request = value
        }
    }

    /**
     * Every change of the moment model is passed on as a data change.
     */
    private val modelListener: (Any?) -> Unit = { onDataChange.dispatch(null) }

    /**
     * update() runs on every app update until dispose begins.
     */
    private val updateListener: (Any?) -> Unit = {
        if (!disposing) update()
    }

    companion object {
        @JvmField
        var debug = false
    }
}
