package app.town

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
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import town.TownLandscape
import yo.lib.gl.town.man.Man

/** The town, loaded by its id on the weather of Oxford: its houses, their lit windows and the balcony man. */
@RunWith(RobolectricTestRunner::class)
class TownLandscapeTest {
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
        val task = LandscapeLoadTask(renderer, context, "com.yowindow.town")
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

    private fun window(house: String, name: String): DisplayObject = checkNotNull(LandscapePart.find(part(house).dob as DisplayObjectContainer, name))

    /** Sets the moment to the local time of a day of the year 2026 at the place (GMT+1). */
    private fun setTime(month: Int, day: Int, hour: Int, minute: Int = 0) {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
        calendar.set(2026, month, day, hour - 1, minute, 0)
        model.moment.setGmt(calendar.timeInMillis)
        model.moment.apply()
    }

    @Test
    fun theTownLoadsByItsIdWithItsHouses() {
        val town = load()
        assertTrue(town is TownLandscape)
        val content = town.view.content
        for (name in listOf("apartmentHouse", "cafeHouse", "shopHouse", "smokeHouse")) {
            assertSame(name, LandscapePart.find(content, name), part(name).dob)
        }
        assertTrue(part("apartmentHouse") is ApartmentHousePart)
        assertNotNull("the smoking house's chimney smokes", LandscapePart.find(part("smokeHouse").dob as DisplayObjectContainer, "chimneySmoke"))
        assertNotNull("a flower box under w6", LandscapePart.find(part("smokeHouse").dob as DisplayObjectContainer, "w6Box"))
        assertEquals(4, (part("shopHouse") as ShopHousePart).door!!.enterRadius)
    }

    @Test
    fun theWindowsLightAndDarkenByTheHoursThePartsGive() {
        load()
        setTime(Calendar.JANUARY, 15, 12)
        assertFalse("the shop is dark in daylight", window("shopHouse", "w7").isVisible)
        setTime(Calendar.JANUARY, 15, 20)
        assertTrue("the shop is open until 23", window("shopHouse", "w7").isVisible)
        assertTrue("so is the cafe", window("cafeHouse", "w8").isVisible)
        setTime(Calendar.JANUARY, 15, 23, 30)
        assertFalse("the shop has closed", window("shopHouse", "w7").isVisible)
        assertTrue("the cafe is open past midnight", window("cafeHouse", "w8").isVisible)
        setTime(Calendar.JANUARY, 16, 0, 30)
        assertTrue(window("cafeHouse", "w8").isVisible)
        setTime(Calendar.JANUARY, 16, 1, 30)
        assertFalse("the cafe has closed at one", window("cafeHouse", "w8").isVisible)
        assertFalse("the apartment.s attic sleeps from seven in the evening", window("apartmentHouse", "w8").isVisible)
        assertFalse("nobody lives behind w4 of the smoking house", window("smokeHouse", "w4").isVisible)
    }

    @Test
    fun theBalconySpawnersSpecialEventPutsAManOnTheBalconyAtOnce() {
        val town = load()
        town.setPlay(true)
        val cafe = part("cafeHouse").dob as DisplayObjectContainer
        town.runCommand("r")
        val man = cafe.getChildAt(0) as Man
        assertEquals(40f, man.screenX, 0f)
        assertEquals(209f, man.screenY, 0f)
        town.runCommand("r")
        assertEquals("one man at a time", 1, cafe.children.count { it is Man })
        // he walks out, looks at the town, walks back in and is gone
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertTrue("walks out towards x 10: ${man.screenX}", man.screenX < 40f)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(20))
        assertTrue(man.isDisposed)
    }
}
