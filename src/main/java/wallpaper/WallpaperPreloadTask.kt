/*
 * Runs wallpaper startup as a composite task that waits for the host model to load and for the GL
 * surface, then loads the UI atlas, core textures, location and landscape. Work moves between the
 * main dispatcher and the GL thread. Model loading, location selection and colour updates run on
 * the main dispatcher, while building the inner task group and loading the landscape run on the GL
 * thread. `glAfterHostReady` runs once, after the host is ready and the renderer has GL. When the
 * inner group finishes, `finishCallback` installs the atlas and theme and hands the loaded
 * landscape to the engine.
 */
package wallpaper

import device.DeviceProfile
import font.FontManager
import app.host.YoHost
import options.WallpaperOptions
import options.YoOptions
import platform.Analytics
import core.Dispatcher
import core.ErrorReporter
import core.Logger as Log
import app.render.GlStageRenderer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.UiDpi
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.ManualTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ThreadTask as ThreadSwitchTask
import rs.lib.mp.thread.ThreadGuard
import app.photo.landscape.WeatherStyle
import time.TimeUtils
import yo.lib.mp.gl.sound.SoundNames as BooleanFormat
import widget.MomentWeatherView
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.core.UiAtlasLoadTask
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeLoadTask
import yo.lib.mp.gl.landscape.core.LandscapeLoader
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.GeoLocationRequestTask
import yo.wallpaper.Wallpaper

// Preloads the UI atlas, core textures, location and landscape before the wallpaper is shown.
class WallpaperPreloadTask(
    val engine: Wallpaper.WallpaperEngine,
) : CompositeTask() {
    /**
     * Child of this outer task; it is marked done at the end of `onHostReady`.
     */
    private lateinit var hostReadyTask: ManualTask
    /**
     * Inner group created by `glPreload` on the GL thread; `glOnLocationKnown` and
     * `finishCallback` both require it to be set.
     */
    private var tasks: CompositeTask? = null
    private var uiAtlasTask: UiAtlasLoadTask? = null
    /**
     * Placeholder in the inner group, completed in `finishPreload` once the landscape load has
     * started; `doFinish` clears it on cancel, and `onLocationKnown` treats null as "no GL preload
     * to feed".
     */
    private var coreTexturesTask: ManualTask? = null
    /**
     * Completed by the landscape load's finish callback, so the inner group also waits for the
     * landscape.
     */
    private var locationTask: ManualTask? = null
    private var landscapeTask: LandscapeLoadTask? = null
    private var surfaceCreatedTask: Task? = null
    /**
     * Set by `onHostReady`; the GL job posted by `onGlSurfaceCreated` skips work until this is
     * true.
     */
    private var engineReady = false
    private var afterHostReadyDone = false
    /**
     * Last location passed to `onLocationKnown`; it is captured before GL jobs are queued, so they
     * see the value of that moment.
     */
    private var locationId : String? = null
    /**
     * Resolved landscape id, possibly null; `preloadLandscape` throws if it is still null.
     */
    private var preloadLandscapeId : String? = null
    var landscapeView: Landscape? = null

    /**
     * Runs once, when the whole inner group finishes (loaded, failed or cancelled).
     */
    private val finishCallback = object : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            // remove callback to not create dependency between task, call this method once
            val tasks = checkNotNull(this@WallpaperPreloadTask.tasks)
            tasks.onFinishCallback = null

            if (this@WallpaperPreloadTask.engine.isDisposed()) {
                return
            }

            // A cancelled group applies nothing; the engine is not told the preload finished.
            if (event.task.isCancelled()) return
            val model = YoModel
            (model.options as YoOptions).refresh()
            val stage = this@WallpaperPreloadTask.engine.controller.stage
            Analytics.logEvent("wallpaper_full_screen", hashMapOf("value" to BooleanFormat.format(!WallpaperOptions.statusBar.isEnabled())))
            Analytics.logEvent("wallpaper_dark_glass", hashMapOf("value" to WallpaperOptions.isDarkGlass.toString()))
            val uiAtlasTask = checkNotNull(this@WallpaperPreloadTask.uiAtlasTask)
            val uiAtlas = uiAtlasTask.uiAtlas
            // A missing atlas is fatal in both cases. An `outOfMemory` error is rethrown as its
            // `OutOfMemoryError` cause after tagging the report, and any other error becomes an
            // `IllegalStateException`.
            if (uiAtlas == null) {
                val error = checkNotNull(uiAtlasTask.loadTask.getError())
                if (error.id != "outOfMemory") throw IllegalStateException("uiAtlas is null")
                ErrorReporter.setKey("source", "UiAtlas load error")
                ErrorReporter.setKey("uiDpiId", UiDpi.ids()[DeviceProfile.dpiIndex()])
                throw error.cause as OutOfMemoryError
            }
            (stage.fontManager as FontManager).registerAtlas(uiAtlas)
            CoreStage.getThreadInstance().setUiAtlas(uiAtlas)
            tasks.remove(uiAtlasTask)
            uiAtlasTask.dispose()
            val manager = this@WallpaperPreloadTask.engine.controller.stage.uiManager
            // The theme's font styles are copied into the weather view so its text matches the
            // applied theme.
            val style: WeatherStyle = WeatherStyle(manager)
            manager.applyTheme(style)
            val mainScreen =
                this@WallpaperPreloadTask.engine.controller.mainScreen
            val weatherView: MomentWeatherView =
                mainScreen.weatherView
            weatherView.setFontStyle(style.fontStyle)
            weatherView.setSmallFontStyle(style.smallFontStyle)
            weatherView.setTemperatureFontStyle(style.temperatureFontStyle)
            val landscapeTask = checkNotNull(this@WallpaperPreloadTask.landscapeTask)
            // Clearing `landscapeTask` after the handoff keeps the cancel path in `doFinish` from
            // cancelling a landscape already in use.
            this@WallpaperPreloadTask.landscapeView = landscapeTask.landscape
            this@WallpaperPreloadTask.landscapeTask = null
            this@WallpaperPreloadTask.engine.onPreloadFinish()
        }
    }

    /**
     * Listens only to `GeoLocationRequestTask` finish signals, hence the casts. It stores the
     * detected place as the first auto-detected location, then continues as if "#home" were known.
     */
    private var locationListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            val event = value as TaskEvent
            val task = event.task as GeoLocationRequestTask
            val model = YoHost.getInstance().model
            val manager = model.locationManager
            manager.addFirstAutoDetectedLocation(task.locationInfo)
            manager.apply()
            onLocationKnown("#home")
        }
    }

    /**
     * Holds this task open with two manual children: one for the host being ready and one for the
     * surface being created.
     */
    override fun doInit() {
        Log.trace("WallpaperPreloadTask.doInit(), engine=" + engine)
        hostReadyTask = ManualTask()
        add(hostReadyTask)

        val task = ManualTask()
        task.setName("Surface Created")
        task.start()
        add(task)
        surfaceCreatedTask = task

        hostReadyTask.start()
        // The model may load after cancellation, so the callback checks `isCancelled()` before
        // going on.
        YoHost.getInstance().startModelLoad(object: Runnable {
            override fun run() {
                if (isCancelled()) return
                this@WallpaperPreloadTask.onHostReady()
            }
        })
    }

    /**
     * A fixed home id resolves the location before `locationId` is captured below. Example: if
     * `fixedHomeId` is set, the capture sees "#home" and `glPreload` selects it at once. If it is
     * null, the capture sees null and `glPreload` starts location detection.
     */
    private fun onHostReady() {
        engineReady = true
        engine.onHostReady()
        val model = YoHost.getInstance().model
        val id = model.locationManager.fixedHomeId
        if (id != null) {
            onLocationKnown("#home")
        }
        val locationId = locationId
        val renderer = engine.controller.renderer
        // If GL is already up, the GL step runs from here; otherwise `onGlSurfaceCreated` runs it.
        // Both paths check `isAfterHostReadyDone()` because a second call throws.
        if (renderer.isGlReady()) {
            engine.glThread.enqueue {
                if (this@WallpaperPreloadTask.engine.isDisposed()) {
                    return@enqueue
                }
                if (!isAfterHostReadyDone()) {
                    this@WallpaperPreloadTask.glAfterHostReady(locationId)
                }
            }
        }
        Dispatcher.main().post {
            engine.appController.start()
        }

        // The host gate is completed last, after the GL and main-thread follow-ups are queued.
        hostReadyTask.done()
    }

    /**
     * Marks itself done before starting the GL preload; a second call is an error.
     */
    private fun glAfterHostReady(locationId : String?) {
        Log.trace("Wallpaper.glAfterHostReady()")
        if (afterHostReadyDone) {
            throw IllegalStateException("glAfterHostReady() called for the second time")
        }
        afterHostReadyDone = true
        this.engine.onAfterHostReady()
        this.glPreload(locationId)
    }

    fun isAfterHostReadyDone(): Boolean {
        return afterHostReadyDone
    }

    /**
     * Nulling `surfaceCreatedTask` after `done()` makes later calls only log a warning and return.
     */
    fun onGlSurfaceCreated() {
        if (this.surfaceCreatedTask == null) {
            Log.warn("App.onGLSurfaceCreated() called for the second time")
            return
        }
        if (isCancelled()) {
            return
        }

        surfaceCreatedTask?.done()
        surfaceCreatedTask = null
        val locationId = locationId

        engine.glThread.post {
            if (isCancelled()) return@post

            // If the host is not ready yet, `onHostReady` runs the GL step itself, because by then
            // the renderer reports GL ready.
            if ( !engineReady) return@post

            if ( !isAfterHostReadyDone()) {
                this@WallpaperPreloadTask.glAfterHostReady(locationId)
            }
        }
    }

    /**
     * Builds the inner group: the UI atlas load, a core-textures placeholder, an optional location
     * detection and the core texture repository's task. `this.tasks` is assigned first because
     * `glOnLocationKnown` reads it.
     */
    private fun glPreload(locationId : String?) {
        Log.trace("Wallpaper.glPreload()")

        val renderer: GlStageRenderer = this.engine.controller.renderer
        val tasks = CompositeTask()
        this.tasks = tasks
        val uiAtlasTask = UiAtlasLoadTask(renderer)
        this.uiAtlasTask = uiAtlasTask
        tasks.add(uiAtlasTask, false, "successive")

        val task = ManualTask()
        task.start()
        tasks.add(task)
        coreTexturesTask = task

        if (locationId != null) {
            glOnLocationKnown(locationId)
        } else {
            // Detection is created on the main dispatcher. Its result arrives through
            // `locationListener`, and the request is added to the group through a thread switch so
            // the group waits for it.
            Dispatcher.main().post {
                if (engine.isDisposed()) {
                    return@post
                }
                engine.onStartLocationDetection()
                val model = YoHost.getInstance().model
                val manager = model.locationManager
                val task = GeoLocationRequestTask(manager.getGeoLocationMonitor())
                task.fastDetection = true
                task.onFinishSignal.add(locationListener)
                tasks.add(ThreadSwitchTask(task, "Wallpaper.glPreload(), threadSwitch"), true)
            }
        }
        val coreStage = CoreStage.getThreadInstance()
        tasks.add(coreStage.coreTexturesRepo.texturesTask)
        // The finish callback is attached only after all children are in place, then the group
        // starts.
        tasks.onFinishCallback = finishCallback
        tasks.start()
    }

    /**
     * Adds a manual location child to the group, selects the location on the main dispatcher, then
     * continues in `finishPreload`.
     */
    private fun glOnLocationKnown(id: String) {
        Log.info(
            "Wallpaper.glOnLocationKnown()" + ", locationId=" + id + ", isPreview=" + this.engine.isPreview()
        )
        if (engine.isDisposed()) {
            return
        }

        val task = ManualTask()
        task.start()
        // Needs `glPreload` to have created the group first.
        val tasks = this.tasks ?: throw IllegalStateException("Required value was null.")
        tasks.add(task)
        this.locationTask = task
        Dispatcher.main().post {
            if (engine.isDisposed()) {
                return@post
            }
            Log.trace(
                "Wallpaper, selecting location" + ", locationId=" + id + ", isPreview=" + engine.isPreview()
            )
            engine.model.location.select(id, object : Runnable {
                override fun run() {
                    if (engine.isDisposed()) return
                    this@WallpaperPreloadTask.finishPreload()
                }
            })
        }
    }

    /**
     * Must run on the thread guarded by `ThreadGuard`. A NaN day date is reported, but preloading
     * continues.
     */
    private fun finishPreload() {
        ThreadGuard.get().check()
        val day = engine.model.momentModel.day
        if (TimeUtils.isNaN(day.date)) {
            ErrorReporter.report(IllegalStateException("Wallpaper, model.momentModel.day.date is NaN"))
        }
        // The landscape load and the task group belong to the GL thread.
        engine.glThread.post {
            if (engine.isDisposed()) return@post
            this@WallpaperPreloadTask.preloadLandscape()

            val task = coreTexturesTask
            if (task == null) throw IllegalStateException("Required value was null.")
            task.done()
        }
    }

    /**
     * On cancellation, clearing `coreTexturesTask` makes pending `onLocationKnown` GL jobs skip
     * their work. A landscape load still running is cancelled on the GL thread.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)

        if(isCancelled()) {
            this.coreTexturesTask = null
            val renderer = engine.controller.renderer
            if (renderer.isGlReady()) {
                engine.glThread.post {
                    landscapeTask?.let {
                        if (it.isRunning) {
                            it.cancel()
                        }
                        landscapeTask = null
                    }
                }
            }
        }
    }

    private fun preloadLandscape() {
        val wallpaper = engine
        val landscapeContext = wallpaper.landscapeContext
        val landscapeId = preloadLandscapeId ?: throw IllegalStateException("preloadLandscapeId is null")
        Log.trace("Wallpaper.preloadLandscape(), landscapeId=" + landscapeId)
        val task = LandscapeLoader.createLoadTask(landscapeContext, landscapeId)
        // Completes the location child once; the `isFinished` check keeps a repeat finish from
        // calling `done()` again.
        task.onFinishCallback = object : Task.Callback {
            override fun onFinish(event: TaskEvent) {
                Log.trace("Wallpaper, LandscapeLoadTask.onFinish()")
                val task = this@WallpaperPreloadTask.locationTask ?: throw IllegalStateException("Required value was null.")
                if (task.isFinished) return
                task.done()
                this@WallpaperPreloadTask.locationTask = null
            }
        }
        val mainScreen = wallpaper.controller.mainScreen
        val colorAdjuster = mainScreen.weatherView.colorAdjuster
        // The colour adjuster is updated on the main dispatcher with the landscape info id, if the
        // weather view has one.
        if (colorAdjuster != null) {
            val info = landscapeContext.info
            val weatherId = info.id ?: throw IllegalStateException("Required value was null.")
            Dispatcher.main().post {
                if (wallpaper.isDisposed()) {
                    return@post
                }
                colorAdjuster.update(weatherId)
            }
        }
        landscapeTask = task
        task.start()
    }

    /**
     * Always refreshes `preloadLandscapeId`, first advancing the random controller for "#random".
     * It feeds the GL group only when the id changes and GL is ready. Example: detection finishes
     * with `locationId` still null, "#home" differs, and `coreTexturesTask` is set, so
     * `glOnLocationKnown("#home")` runs.
     */
    private fun onLocationKnown(locationId: String) {
        Log.trace("WallpaperPreloadTask.onLocationKnown(), locationId=" + locationId)
        val model = YoModel
        val manager = model.landscapeManager
        val id = manager.findLandscapeIdForLocationId(locationId)
        if (id == "#random") {
            val controller = manager.randomController
            controller.seeCurrent()
        }
        val resolvedId: String? = manager.resolveLandscapeIdOrNull(id)
        preloadLandscapeId = resolvedId
        if (this.locationId != locationId) {
            this.locationId = locationId
            val stageRenderer = this.engine.controller.renderer
            if (stageRenderer.isGlReady()) {
                this.engine.glThread.enqueue {
                    if (engine.isDisposed()) return@enqueue
                    // Null here means `glPreload` has not run yet, which then uses the captured
                    // `locationId` instead, or that the task was cancelled.
                    if (this.coreTexturesTask != null) {
                        this.glOnLocationKnown(locationId)
                    }
                }
            }
        }
    }
}
