package app.landscape.airport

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
import rs.lib.mp.pixi.TextureMovieClip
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

/** The airport, loaded by its id on the weather of Oxford. */
@RunWith(RobolectricTestRunner::class)
class AirportLandscapeTest {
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
            override fun create(renderer: Renderer): GlStage = object : GlStage(renderer) {
                override fun doCreateFontManager() = FontManager()
            }
        })
        view.setRenderer(renderer)
        val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
        renderer.onSurfaceCreated(gl, object : EGLConfig() {})
        renderer.onSurfaceChanged(gl, 540, 876)
        stage = renderer.getStage()
        context = SoundHost(model, SoundManager("sound"))
    }

    @After
    fun tearDown() {
        context.eggHuntModel.isEnabled = false
        context.eggHuntModel.eggs[3].isFound = false
        landscape?.dispose()
        server.stop()
    }

    private fun load(): Landscape {
        val task = LandscapeLoadTask(renderer, context, "com.yowindow.airport")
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

    /** The lights that go on at night: each beacon's, each lantern's and pole's, and the windsock's. */
    private fun lights(): List<DisplayObject> =
        (1..17).map { child("beacon${it}_mc", "beacon_mc/light_mc") } +
            (1..5).map { child("lantern${it}_mc", "light_mc") } +
            (2..5).map { child("pole${it}_mc", "light_mc") } +
            child("windSock_mc", "poleLight_mc")

    @Test
    fun theAirportLoadsByItsIdWithItsPartsOnTheirNamedChildren() {
        val airport = load()
        assertTrue(airport is AirportLandscape)
        val content = airport.view.content
        for (name in listOf("ground_mc", "trees_mc", "beacon1_mc", "beacon17_mc", "sign2_mc", "sign8_mc", "lanterns_mc", "poles_mc", "windSock_mc")) {
            assertSame(name, LandscapePart.find(content, name), part(name).dob)
        }
        assertSame(child("lanterns_mc", "lantern5_mc"), part("lantern5_mc").dob)
        assertSame(child("poles_mc", "pole2_mc"), part("pole2_mc").dob)
        assertNull("the first sign gets no part", airport.view.parts.children.firstOrNull { it.name == "sign1_mc" })
        assertTrue("the windsock's sock is its movie clip", child("windSock_mc", "sock_mc") is TextureMovieClip)
    }

    @Test
    fun theLightsAreOnAtNightAndOffInTheDay() {
        load()
        setTime(Calendar.JULY, 1, 13)
        assertFalse(context.light.isOn)
        assertTrue(lights().none { it.isVisible })
        val dayColor = child("beacon3_mc", "beacon_mc/body_mc").colorTransform!![0]

        setTime(Calendar.JANUARY, 5, 1)
        assertTrue(context.light.isOn)
        assertTrue(lights().all { it.isVisible })
        assertTrue("night darkens the beacons' bodies", child("beacon3_mc", "beacon_mc/body_mc").colorTransform!![0] < dayColor)
    }

    @Test
    fun theWindsockHangsInACalmAndLiesFlatInAGale() {
        load()
        val sock = child("windSock_mc", "sock_mc")
        model.weather.wind.speed.value = 0f
        context.update()
        assertEquals("hangs straight down", (Math.PI / 2).toFloat(), sock.rotation, 1e-4f)
        model.weather.wind.speed.value = 20f
        context.update()
        assertEquals("lies flat", 0f, sock.rotation, 1e-4f)
        model.weather.wind.speed.value = 5f
        context.update()
        assertTrue("a breeze lifts it part way: ${sock.rotation}", sock.rotation > 0f && sock.rotation < Math.PI / 2)
    }

    @Test
    fun theEggIsPlacedUnderTheFirstBeaconWhileTheEggHuntIsOn() {
        load()
        assertTrue((part("beacon1_mc").dob as DisplayObjectContainer).children.none { it is EggMarker })
        landscape!!.dispose()

        context.eggHuntModel.isEnabled = true
        context.eggHuntModel.eggs[3].isFound = false
        load()
        val beacon = part("beacon1_mc").dob as DisplayObjectContainer
        val egg = beacon.children[0] as EggMarker
        assertTrue(egg.isVisible)
        context.eggHuntModel.eggs[3].isFound = true
        assertFalse("a found egg is no longer shown", egg.isVisible)
    }
}
