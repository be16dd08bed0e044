package app.scenery

import android.opengl.GLSurfaceView
import android.os.Looper
import app.render.GlStageRenderer
import font.FontManager
import java.lang.reflect.Proxy
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import rs.lib.mp.pixi.GlStage
import app.sound2.SoundManager
import core.AppContext
import java.io.File
import java.time.Duration
import landscapeinfo.NativeLandscapeInfoLoader
import nd.SoundHost
import options.YoOptions
import org.junit.After
import yo.lib.mp.gl.core.CoreStage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Renderer
import weatherserver.WeatherServer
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

/** The pines of the oriental landscape, loaded by its id, swaying in the wind. */
@RunWith(RobolectricTestRunner::class)
class PinesTest {
    private lateinit var server: WeatherServer
    private lateinit var model: MomentModel
    private lateinit var context: SoundHost
    private var landscape: Landscape? = null
    private lateinit var renderer: GlStageRenderer
    private lateinit var stage: GlStage

    @Before
    fun setUp() {
        AppContext.init(RuntimeEnvironment.getApplication())
        YoModel.options = YoOptions(File(RuntimeEnvironment.getApplication().filesDir, "options.json").path)
        val optionsTask = OptionsLoadTask(YoModel.options).also { it.start() }
        idleUntil { optionsTask.isFinished }
        server = WeatherServer(File("stubs/servers/weatherserver/weather-data.json"))
        YoServer.weatherUrl = server.url
        LocationInfoCollection.put(LocationInfo.parseJsonString(
            """{"server": {"id": "gn:2640729", "latitude": 51.75, "longitude": -1.26, "e_time_zone": "+01:00"}}"""))
        val location = Location(LocationManager())
        model = MomentModel(location)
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
        val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
        renderer.onSurfaceCreated(gl, object : EGLConfig() {})
        renderer.onSurfaceChanged(gl, 540, 876)
        stage = renderer.getStage()
        // the landscape's smoke takes its puff from the shared landscape textures
        val textures = (stage as CoreStage).coreTexturesRepo.texturesTask.also { it.start() }
        idleUntil { textures.isFinished }
        context = SoundHost(model, SoundManager("sound"))
    }

    @After
    fun tearDown() {
        landscape?.dispose()
        server.stop()
    }

    private fun load(): Landscape {
        val task = LandscapeLoadTask(renderer, context, "com.yowindow.oriental")
        task.start()
        idleUntil { task.isFinished }
        return checkNotNull(task.landscape) { "" + task.error }.also {
            landscape = it
            stage.addChild(it)
            it.setPlay(true)
        }
    }

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun part(name: String): LandscapePart {
        fun search(part: LandscapePart): LandscapePart? =
            if (part.name == name) part else part.children.firstNotNullOfOrNull { search(it) }
        return checkNotNull(search(landscape!!.view.parts)) { name }
    }

    /** The trunks of the pines: each tree's block_mc, or the tree itself when it has none. */
    private fun trunks(): List<DisplayObject> =
        (part("pine_mc").dob as DisplayObjectContainer).children.filter { it.name != "trunk_mc" }.map {
            (it as DisplayObjectContainer).getChildByNameOrNull("block_mc") ?: it
        }

    /** The widest swing of the trunks over 8 seconds of ticks at the wind. */
    private fun swayAt(wind: Float): Float {
        model.weather.wind.speed.value = wind
        context.update()
        var most = 0f
        repeat(240) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(34))
            most = maxOf(most, trunks().maxOf { Math.abs(it.rotation) })
        }
        return most
    }

    @Test
    fun moreWindSwaysThePinesMore() {
        load()
        assertTrue(trunks().isNotEmpty())
        val calm = swayAt(0f)
        val breeze = swayAt(7f)
        val gale = swayAt(12f)
        assertEquals("still in a calm", 0f, calm, 1e-6f)
        assertTrue("a breeze sways them: $breeze", breeze > 0f)
        assertTrue("a gale sways them more: $gale > $breeze", gale > breeze)
    }
}
