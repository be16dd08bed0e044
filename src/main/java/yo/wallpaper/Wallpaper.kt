package yo.wallpaper

import android.opengl.GLSurfaceView
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import app.host.YoHost
import app.render.GlStageRenderer
import context.LocationContext
import core.Dispatcher
import core.Logger
import font.FontManager
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.GlStage
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.thread.RsThread
import wallpaper.WallpaperPreloadTask
import widget.MomentWeatherView
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.landscape.core.Landscape

/**
 * The live wallpaper. Each engine shows the home location's landscape with its weather on a GL
 * stage of its own, drawn on the engine's surface; [WallpaperPreloadTask] loads them once the
 * host has its model and the surface exists.
 */
class Wallpaper : WallpaperService() {
    override fun onCreateEngine(): Engine = WallpaperEngine()

    /** The stage of an engine. */
    class Stage(renderer: Renderer) : CoreStage(renderer) {
        override fun doCreateFontManager(): FontManager = FontManager()
    }

    /** What the wallpaper shows: the landscape, playing while the wallpaper is visible, and the weather over it. */
    class MainScreen {
        val weatherView = MomentWeatherView()
        var landscape: Landscape? = null
            private set

        fun show(stage: CoreStage, landscape: Landscape) {
            this.landscape = landscape
            stage.addChild(landscape)
            stage.addChild(weatherView)
        }
    }

    /** An engine's GL side: the renderer on the engine's surface, its stage and the screen on it. */
    class Controller(surfaceView: GLSurfaceView) {
        val renderer = GlStageRenderer("wallpaper", surfaceView, object : GlStage.StageFactory {
            override fun create(renderer: Renderer): GlStage = Stage(renderer)
        })
        val stage: CoreStage
            get() = renderer.getStage() as CoreStage
        val mainScreen = MainScreen()
    }

    inner class WallpaperEngine : Engine() {
        /** The location that the wallpaper shows, its moment and its landscape context. */
        val model = LocationContext(YoHost.getInstance().model.locationManager)
        val landscapeContext = model.landscapeContext
        /**
         * The GL view is never added to a window. It draws on the engine's surface because it
         * hands out the engine's holder instead of one of its own.
         */
        private val surfaceView = object : GLSurfaceView(this@Wallpaper) {
            override fun getHolder(): SurfaceHolder = this@WallpaperEngine.surfaceHolder
        }
        val controller: Controller
        /** The thread that the renderer's callbacks come on, once the stage's context exists. */
        lateinit var glThread: RsThread
            private set

        val appController = AppController()
        private val preloadTask: WallpaperPreloadTask
        private var disposed = false
        private var sessionStarted = false
        /**
         * Weather changes can come on another thread, so the view is updated on the GL thread.
         * This listener is added only in onPreloadFinish, which follows the context's creation, so
         * glThread is set by then.
         */
        private val onWeatherChange: (Any?) -> Unit = { glThread.post { controller.mainScreen.weatherView.update(model.location) } }

        init {
            // GLSurfaceView accepts the client version only before setRenderer. Calling it
            // afterwards throws IllegalStateException.
            surfaceView.setEGLContextClientVersion(2)
            controller = Controller(surfaceView)
            surfaceView.setRenderer(controller.renderer)
            preloadTask = WallpaperPreloadTask(this)
            // the stage's first context: the GL surface that the preload waits for
            controller.renderer.onContextCreated.add(EventListener<Event> {
                // Where no dispatcher is current on the renderer's callback thread, the renderer's
                // own thread controller is used.
                glThread = Dispatcher.getCurrentOrNull() ?: controller.renderer.getThreadController()
                preloadTask.onGlSurfaceCreated()
            })
        }

        fun isDisposed(): Boolean = disposed

        /** Whether the engine shows in the wallpaper picker's preview; not before the system has attached it. */
        override fun isPreview(): Boolean = try {
            super.isPreview()
        } catch (e: NullPointerException) {
            false
        }

        /** Keeps the moment live once the host is ready. */
        inner class AppController {
            fun start() {
                // After onDestroy a late start does nothing.
                if (!disposed) model.setPlay(true)
            }
        }

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            Logger.log("Wallpaper.onCreate()")
            preloadTask.start()
        }

        override fun onDestroy() {
            // Set first, so that an AppController.start arriving during teardown no longer plays
            // the model. The listener goes before the model is disposed.
            disposed = true
            preloadTask.cancel()
            model.location.weather.current.onChange.remove(onWeatherChange)
            // Ends a session only if onHostReady started one, so start and end stay paired.
            if (sessionStarted) YoHost.getInstance().onSessionEnd(false)
            model.dispose()
            super.onDestroy()
        }

        override fun onVisibilityChanged(visible: Boolean) {
            // Pausing the view stops its GL thread. Before the preload finishes, landscape is null
            // and only the view is paused.
            if (visible) surfaceView.onResume() else surfaceView.onPause()
            controller.mainScreen.landscape?.setPlay(visible)
        }

        /** The host has its model: the wallpaper is a session of the host, whose weather it keeps fresh. */
        fun onHostReady() {
            sessionStarted = true
            YoHost.getInstance().onSessionStart()
        }

        /** On the GL thread, once the host is ready and the stage exists: landscapes load with the stage's renderer. */
        fun onAfterHostReady() {
            landscapeContext.renderer = controller.renderer
        }

        fun onStartLocationDetection() {
            Logger.log("Wallpaper, detecting the location")
        }

        /** The landscape and the weather are loaded: they show, and the weather follows the location. */
        fun onPreloadFinish() {
            // Throws IllegalStateException if the preload finished without a landscape.
            val landscape = checkNotNull(preloadTask.landscapeView) { "landscape not loaded" }
            val screen = controller.mainScreen
            screen.show(controller.stage, landscape)
            // Visibility changes that came before the landscape existed were not applied to it, so
            // the current state is read here.
            landscape.setPlay(isVisible)
            // Drawn once now, because the listener added below only catches later changes.
            screen.weatherView.update(model.location)
            model.location.weather.current.onChange.add(onWeatherChange)
            Logger.log("Wallpaper, preload finished, landscape=" + landscape.definition?.id)
        }
    }
}
