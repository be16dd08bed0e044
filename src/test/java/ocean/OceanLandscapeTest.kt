package ocean

import android.opengl.GLSurfaceView
import android.os.Looper
import app.render.GlStageRenderer
import app.sound2.SoundManager
import appdataserver.AppdataServer
import core.AppContext
import font.FontManager
import java.io.File
import java.util.Calendar
import java.util.TimeZone
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.pixi.RsMotionEvent
import java.lang.reflect.Proxy
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import landscapeinfo.NativeLandscapeInfoLoader
import nd.SoundHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import app.village.VillageLandscapeTest
import rs.lib.mp.pixi.GlStage
import rs.lib.mp.pixi.Renderer
import weatherserver.WeatherServer
import yo.lib.gl.effects.water.real.WaterLayer
import yo.lib.mp.gl.landscape.core.LandscapeLoadTask
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.server.YoServer

/** The ocean, loaded by its id, on the weather of Oxford and the app data stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VillageLandscapeTest.Device::class])
class OceanLandscapeTest {
    private lateinit var weather: WeatherServer
    private lateinit var appdata: AppdataServer
    private lateinit var model: MomentModel
    private lateinit var renderer: GlStageRenderer
    private lateinit var stage: GlStage

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        AppContext.init(app)
        File(app.filesDir, "appdata").deleteRecursively()
        VillageLandscapeTest.Device.volumes.clear()
        weather = WeatherServer(File("stubs/servers/weatherserver/weather-data.json"))
        YoServer.weatherUrl = weather.url
        NativeLandscapeInfoLoader.load()
        LandscapeInfoCollection.get("com.yowindow.ocean").customJson = null
        val location = Location(LocationManager())
        model = MomentModel(location)
        location.select("gn:2640729")
        idleUntil { model.weather.have }
        val view = GLSurfaceView(app)
        view.setEGLContextClientVersion(2)
        renderer = GlStageRenderer("test", view, object : GlStage.StageFactory {
            override fun create(renderer: Renderer): GlStage = object : GlStage(renderer) {
                override fun doCreateFontManager() = FontManager()
            }
        })
        view.setRenderer(renderer)
        // the device gives the view its surface: the renderer makes the stage
        val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
        renderer.onSurfaceCreated(gl, object : EGLConfig() {})
        renderer.onSurfaceChanged(gl, 540, 876)
        stage = renderer.getStage()
    }

    @After
    fun tearDown() {
        weather.stop()
        appdata.stop()
    }

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun load(dataDir: String): OceanLandscape {
        appdata = AppdataServer(File(dataDir))
        YoServer.appdataUrl = appdata.url
        val task = LandscapeLoadTask(renderer, SoundHost(model, SoundManager("sound")), "com.yowindow.ocean")
        task.start()
        idleUntil { task.isFinished }
        val landscape = checkNotNull(task.landscape) { "" + task.error } as OceanLandscape
        stage.addChild(landscape)
        return landscape
    }

    @Test
    fun theOceanDownloadsItsWaterPacksAndBuildsItsWater() {
        val ocean = load("stubs/servers/appdataserver/data")
        val files = RuntimeEnvironment.getApplication().filesDir
        assertTrue(File(files, "appdata/water/normal_0/normals.png").exists())
        assertTrue(File(files, "appdata/water/anim_0/anim63.png").exists())
        assertTrue(File(files, "appdata/water/foam_0.jpg").exists())
        assertTrue(ocean.waterLayer.isInitialized)
        assertEquals(WaterLayer.State.LIQUID, ocean.waterLayer.state)
        assertNotNull(ocean.soundFile)
        idleUntil { ocean.waterLayer.soundController != null }
        assertNotNull("the surf's sounds load from their pack", ocean.waterLayer.soundController)
    }

    @Test
    fun aMissingPackEndsThePreloadAndTheOceanStillShows() {
        val ocean = load(File(RuntimeEnvironment.getApplication().cacheDir, "empty").apply { mkdirs() }.path)
        assertTrue(ocean.waterLayer.isInitialized)
        assertNull(ocean.soundFile)
    }

    @Test
    fun windChangesTheMixOfTheSurfSounds() {
        val ocean = load("stubs/servers/appdataserver/data")
        idleUntil { ocean.waterLayer.soundController != null }
        ocean.setPlay(true)
        fun mix(wind: Float): List<Float> {
            model.weather.wind.speed.value = wind
            ocean.context.update()
            shadowOf(Looper.getMainLooper()).idle()
            return VillageLandscapeTest.Device.volumes.toSortedMap().values.toList()
        }
        val calm = mix(1f)
        val storm = mix(18f)
        assertEquals(3, calm.size)
        assertTrue("calm: the first loop leads $calm", calm[0] > calm[2])
        assertTrue("storm: the third loop leads $storm", storm[2] > storm[0])
    }

    @Test
    fun winterWithIceChosenFreezesTheWaterAndTakesTheLifeAway() {
        val ocean = load("stubs/servers/appdataserver/data")
        ocean.info.customJson = JsonUtil.parseObject("""{"ice": true}""")
        ocean.info.apply()
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
        calendar.set(2026, Calendar.JANUARY, 15, 12, 0, 0)
        model.moment.setGmt(calendar.timeInMillis)
        model.moment.apply()
        ocean.setPlay(true)
        assertEquals(WaterLayer.State.ICE, ocean.waterLayer.state)
        assertNull(ocean.oceanLifePart.parent)
    }

    @Test
    fun aTapOnTheWaterStartsARipple() {
        // a device with GL ES 3, which interactive water needs
        renderer.glVersion = 3
        val ocean = load("stubs/servers/appdataserver/data")
        assertTrue("interactive water needs GL 3", ocean.waterLayer.showInteractiveWater)
        stage.handleTouchEvent(RsMotionEvent(RsMotionEvent.DOWN, 270f, 800f), 0L)
        val wake = ocean.waterLayer.interactiveTouch.getNextWakepoint()
        assertTrue("a wake point where the finger is: $wake", wake.x != -100f)
    }
}
