package app.landscape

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
import egg.EggMarker
import java.io.File
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone
import landscapeinfo.NativeLandscapeInfoLoader
import nd.SoundHost
import options.YoOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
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
import smoke.PuffClip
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

/** The oriental season landscape, loaded by its id on the weather of Oxford. */
@RunWith(RobolectricTestRunner::class)
class SeasonLandscapeTest {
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
        // the smoke's puff is in the shared landscape textures
        val textures = (stage as CoreStage).coreTexturesRepo.texturesTask.also { it.start() }
        idleUntil { textures.isFinished }
        context = SoundHost(model, SoundManager("sound"))
    }

    @After
    fun tearDown() {
        context.eggHuntModel.isEnabled = false
        context.eggHuntModel.eggs[4].isFound = false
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

    private fun child(part: String, path: String): DisplayObject = checkNotNull(LandscapePart.find(part(part).dob as DisplayObjectContainer, path)) { "$part/$path" }

    /** Sets the moment to the local hour of a day of the year 2026 at the place (GMT+1). */
    private fun setTime(month: Int, day: Int, hour: Int) {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
        calendar.set(2026, month, day, hour - 1, 0, 0)
        model.moment.setGmt(calendar.timeInMillis)
        model.moment.apply()
    }

    @Test
    fun theLandscapeLoadsByItsIdWithItsPartsOnTheirNamedChildren() {
        val oriental = load()
        assertTrue(oriental is SeasonLandscape)
        val content = oriental.view.content
        for (name in listOf("mountains_mc", "pine_mc", "forest_mc", "bridge_mc", "rightWaterStones_mc", "riverBank_mc", "rightGround_mc", "stone8_mc")) {
            assertSame(name, LandscapePart.find(content, name), part(name).dob)
        }
        assertSame(child("mountains_mc", "mountain3_mc"), part("mountain3_mc").dob)
        assertSame(child("mountains_mc", "smoke_mc"), part("smoke_mc").dob)
    }

    @Test
    fun theWindTurnsTheSmoke() {
        load()
        setTime(Calendar.JULY, 1, 14)
        landscape!!.setPlay(true)
        val puff = (part("smoke_mc").dob as DisplayObjectContainer).children.first { it is PuffClip }
        // the smoke fades in as the day turns to its hour
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals("smokes at two in the afternoon", 1f, puff.alpha, 1e-4f)
        model.weather.wind.speed.value = 0f
        context.update()
        assertEquals("rises straight up in a calm", 0f, puff.rotation, 1e-4f)
        model.weather.wind.speed.value = 5f
        context.update()
        assertTrue("a breeze turns it: ${puff.rotation}", puff.rotation > 0f)
        val breeze = puff.rotation
        model.weather.wind.speed.value = 20f
        context.update()
        assertTrue("a gale turns it further", puff.rotation > breeze)
    }

    @Test
    fun winterPutsSnowOnThePartsThatHaveIt() {
        load()
        setTime(Calendar.JULY, 1, 13)
        assertFalse(child("mountains_mc", "mountain3_mc/snow_mc").isVisible)
        setTime(Calendar.JANUARY, 15, 13)
        assertTrue(child("mountains_mc", "mountain3_mc/snow_mc").isVisible)
        assertTrue(child("rightGround_mc", "snow_mc").isVisible)
        assertTrue(child("leftForeground_mc", "snow_mc").isVisible)
    }

    @Test
    fun theEggIsPlacedBesideTheRightWaterStonesWhileTheEggHuntIsOn() {
        load()
        assertTrue((part("rightWaterStones_mc").dob as DisplayObjectContainer).children.none { it is EggMarker })
        landscape!!.dispose()

        context.eggHuntModel.isEnabled = true
        context.eggHuntModel.eggs[4].isFound = false
        load()
        val stones = part("rightWaterStones_mc").dob as DisplayObjectContainer
        val egg = stones.children.first { it is EggMarker }
        assertTrue(egg.isVisible)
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
        load().setPlay(true)
        assertTrue(trunks().isNotEmpty())
        val calm = swayAt(0f)
        val breeze = swayAt(7f)
        val gale = swayAt(12f)
        assertEquals("still in a calm", 0f, calm, 1e-6f)
        assertTrue("a breeze sways them: $breeze", breeze > 0f)
        assertTrue("a gale sways them more: $gale > $breeze", gale > breeze)
    }
}
