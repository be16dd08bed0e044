/*
 * Before each landscape test, builds everything LandscapeLoadTask needs, in this order: the app
 * context, options loaded from the files dir, a weather server on a local data file whose url
 * YoServer uses, a location selected by id with its weather loaded, the native landscape infos,
 * and a GL stage. The stage comes from calling the renderer's surface callbacks by hand with a
 * GL10 proxy. Subclasses pass the landscape id, call load, find parts and children by name, and
 * set the moment with setTime. tearDown disposes the last loaded landscape and stops the server.
 */
package app.landscape

import android.opengl.GLSurfaceView
import android.os.Looper
import app.render.GlStageRenderer
import app.sound.SoundManager
import core.AppContext
import font.FontManager
import java.io.File
import java.lang.reflect.Proxy
import java.util.Calendar
import java.util.TimeZone
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import landscapeinfo.NativeLandscapeInfoLoader
import yo.lib.mp.gl.landscape.core.LandscapeContext
import options.YoOptions
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.GlStage
import rs.lib.mp.pixi.Renderer
import weatherserver.WeatherServer
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeLoadTask
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.options.OptionsLoadTask
import yo.lib.mp.model.server.YoServer

/**
 * The world that a landscape's test loads it in by its id: the options, Oxford's weather from the
 * weather server stand-in, the stage that the GL view's surface makes, with the shared landscape
 * textures, and the landscape's context.
 */
abstract class LandscapeTestBase(private val landscapeId: String) {
    protected lateinit var server: WeatherServer
    protected lateinit var model: MomentModel
    protected lateinit var context: LandscapeContext
    /**
     * Null until load runs; tearDown disposes only the latest one, so a test that loads twice must
     * dispose the first itself.
     */
    protected var landscape: Landscape? = null
    protected lateinit var renderer: GlStageRenderer
    protected lateinit var stage: GlStage

    @Before
    fun setUp() {
        AppContext.init(RuntimeEnvironment.getApplication())
        YoModel.options = YoOptions(File(RuntimeEnvironment.getApplication().filesDir, "options.json").path)
        // The options must finish loading before the server and the model that use them are set
        // up.
        val optionsTask = OptionsLoadTask(YoModel.options).also { it.start() }
        idleUntil { optionsTask.isFinished }
        server = WeatherServer(File("stubs/servers/weatherserver/weather-data.json"))
        YoServer.weatherUrl = server.url
        // The info for this id goes into the collection before select, so selecting finds its
        // coordinates and time zone already there.
        LocationInfoCollection.put(LocationInfo.parseJsonString(
            """{"server": {"id": "gn:2640729", "latitude": 51.75, "longitude": -1.26, "e_time_zone": "+01:00"}}"""))
        val location = Location(LocationManager())
        model = MomentModel(location)
        // Selected after the MomentModel is built on this location, so the model's weather loads
        // for it; the wait below ends when that weather is present.
        location.select("gn:2640729")
        idleUntil { model.weather.have }
        NativeLandscapeInfoLoader.load()
        // the device gives the GL view its surface: the renderer makes the stage the landscape is built for
        val view = GLSurfaceView(RuntimeEnvironment.getApplication())
        view.setEGLContextClientVersion(2)
        renderer = GlStageRenderer("test", view, object : GlStage.StageFactory {
            override fun create(renderer: Renderer): GlStage = object : CoreStage(renderer) {
                override fun doCreateFontManager() = FontManager()
            }
        })
        view.setRenderer(renderer)
        // Every call made through this proxy returns null, so the renderer's GL calls do nothing
        // here.
        val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
        renderer.onSurfaceCreated(gl, object : EGLConfig() {})
        renderer.onSurfaceChanged(gl, 540, 876)
        // The stage exists only after the two surface callbacks above, which give it a 540 by 876
        // surface.
        stage = renderer.getStage()
        // The shared core textures are loaded on the stage before the context is made and any
        // landscape is built.
        val textures = (stage as CoreStage).coreTexturesRepo.texturesTask.also { it.start() }
        idleUntil { textures.isFinished }
        context = LandscapeContext(model, SoundManager("sound"))
    }

    @After
    fun tearDown() {
        landscape?.dispose()
        server.stop()
    }

    protected fun load(): Landscape {
        val task = LandscapeLoadTask(renderer, context, landscapeId)
        task.start()
        idleUntil { task.isFinished }
        // When the task gives no landscape, the check fails with the task's error as its message;
        // otherwise the landscape is recorded for tearDown and added to the stage.
        return checkNotNull(task.landscape) { "" + task.error }.also {
            landscape = it
            stage.addChild(it)
        }
    }

    /**
     * Gives up after 10 seconds without failing, so a condition that never holds shows up only in
     * the asserts that follow; each round drains the main looper, then sleeps 5 ms so work on
     * other threads can progress.
     */
    protected fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    protected fun part(name: String): LandscapePart {
        // Depth-first with each parent checked before its children, so the first match in that
        // order wins; a name that matches nowhere fails with the name as the message.
        fun search(part: LandscapePart): LandscapePart? =
            if (part.name == name) part else part.children.firstNotNullOfOrNull { search(it) }
        return checkNotNull(search(landscape!!.view.parts)) { name }
    }

    /**
     * The part's display object must be a container; a missing path fails with the message
     * "part/path".
     */
    protected fun child(part: String, path: String): DisplayObject = checkNotNull(LandscapePart.find(part(part).dob as DisplayObjectContainer, path)) { "$part/$path" }

    /** Sets the moment to the local time of a day of the year 2026 at the place (GMT+1). */
    protected fun setTime(month: Int, day: Int, hour: Int, minute: Int = 0) {
        // Subtracting one hour turns local GMT+1 into GMT: setTime(Calendar.JULY, 1, 14) sets
        // 13:00 GMT. Calendar is lenient by default, so hour 0 gives -1, which rolls back to 23:00
        // GMT of the previous day, local midnight. Months are Calendar's zero-based constants.
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
        calendar.set(2026, month, day, hour - 1, minute, 0)
        model.moment.setGmt(calendar.timeInMillis)
        // apply makes the new moment take effect, so the parts update before the next assertion.
        model.moment.apply()
    }
}
