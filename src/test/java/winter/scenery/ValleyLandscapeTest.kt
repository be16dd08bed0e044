package winter.scenery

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
import java.util.Calendar
import java.util.TimeZone
import landscapeinfo.NativeLandscapeInfoLoader
import nd.SoundHost
import options.YoOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.junit.Assert.assertSame
import yo.lib.gl.effects.building.lights.BuildingLights
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.sound.SheepFlockSoundController

/** The winter valley, loaded by its id on the weather of Oxford. */
@RunWith(RobolectricTestRunner::class)
class ValleyLandscapeTest {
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
        val task = LandscapeLoadTask(renderer, context, "com.yowindow.valley")
        task.start()
        idleUntil { task.isFinished }
        return checkNotNull(task.landscape) { "" + task.error }.also {
            landscape = it
            stage.addChild(it)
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

    /** Sets the moment to the local hour of a day of the year 2026 at the place (GMT+1). */
    private fun setTime(month: Int, day: Int, hour: Int) {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
        calendar.set(2026, month, day, hour - 1, 0, 0)
        model.moment.setGmt(calendar.timeInMillis)
        model.moment.apply()
    }

    @Test
    fun theValleyLoadsByItsIdWithItsPartsOnTheirNamedChildren() {
        val valley = load()
        assertTrue(valley is WinterLandscape)
        val content = valley.view.content
        for (name in listOf("front", "shadow", "hillLeft", "barn", "windMill", "bridge", "village", "hillRight", "snowman", "balloons", "rain")) {
            assertSame(name, LandscapePart.find(content, name), part(name).dob)
        }
        assertSame(LandscapePart.find(content, "windMill/house"), part("house").dob)
    }

    @Test
    fun theWindmillTurnsFasterInStrongerWind() {
        load()
        landscape!!.setPlay(true)
        val wheel = LandscapePart.find(part("windMill").dob as DisplayObjectContainer, "wheel")!!
        fun turnInASecond(wind: Float): Float {
            model.weather.wind.speed.value = wind
            context.update()
            val before = wheel.rotation
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
            return wheel.rotation - before
        }
        val breeze = turnInASecond(3f)
        assertTrue("a breeze turns the wheel: $breeze", breeze > 0f)
        val gale = turnInASecond(9f)
        assertTrue("the wheel turns with the square of the wind: $breeze, $gale", gale > breeze * 8f)
    }

    @Test
    fun theDistantWindowsLightByTheHour() {
        load()
        // while playing, the lights follow the moment
        landscape!!.setPlay(true)
        val lights = (part("village").dob as DisplayObjectContainer).children.first { it is BuildingLights } as BuildingLights
        fun lit() = lights.windowSheet.children.count { it.isVisible }
        setTime(Calendar.JANUARY, 15, 13)
        assertEquals("none at noon", 0, lit())
        setTime(Calendar.JANUARY, 15, 21)
        assertTrue("the village is up in the evening", lit() > 0)
        setTime(Calendar.JANUARY, 15, 4)
        assertEquals("all asleep at four in the morning", 0, lit())
    }

    @Test
    fun theSheepAreHeardOnlyWhileTheSunIsUp() {
        fun sheepWaiting(elevation: Double): Int {
            model.astro.sunMoonState.sunPosition.elevation = elevation
            val sounds = SoundContext(context.soundManager, context)
            SheepFlockSoundController(sounds).update()
            return sounds.scheduler.pending.size
        }
        assertEquals("a bleat waits by day", 1, sheepWaiting(20.0))
        assertEquals("none at night", 0, sheepWaiting(-10.0))
    }
}
