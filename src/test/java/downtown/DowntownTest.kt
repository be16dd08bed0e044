package downtown

import android.content.Intent
import android.opengl.GLSurfaceView
import android.os.Looper
import app.render.GlStageRenderer
import app.sound2.SoundManager
import app.village.VillageLandscapeTest
import core.AppContext
import font.FontManager
import java.io.File
import java.lang.reflect.Proxy
import java.util.Calendar
import java.util.TimeZone
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import landscapeinfo.NativeLandscapeInfoLoader
import nd.SoundHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.GlStage
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.TouchPoint
import weatherserver.WeatherServer
import yo.lib.gl.effects.building.lights.BuildingWindowSheet
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeLoadTask
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.server.YoServer

/** The airport's town, loaded with the airport by its id on the weather of Oxford. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VillageLandscapeTest.Device::class])
class DowntownTest {
    private lateinit var weather: WeatherServer
    private lateinit var model: MomentModel
    private lateinit var renderer: GlStageRenderer
    private lateinit var stage: GlStage
    private lateinit var landscape: Landscape

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        AppContext.init(app)
        weather = WeatherServer(File("stubs/servers/weatherserver/weather-data.json"))
        YoServer.weatherUrl = weather.url
        LocationInfoCollection.put(LocationInfo.parseJsonString(
            """{"server": {"id": "gn:2640729", "latitude": 51.75, "longitude": -1.26, "e_time_zone": "+00:00"}}"""))
        NativeLandscapeInfoLoader.load()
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
        val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
        renderer.onSurfaceCreated(gl, object : EGLConfig() {})
        renderer.onSurfaceChanged(gl, 540, 876)
        stage = renderer.getStage()
    }

    @After
    fun tearDown() {
        weather.stop()
    }

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** The airport in a host of the mode, on the stage and playing; its town part. */
    private fun loadDowntown(mode: Int): DowntownPart {
        val context = SoundHost(model, SoundManager("sound")).also { it.mode = mode }
        val task = LandscapeLoadTask(renderer, context, "com.yowindow.airport")
        task.start()
        idleUntil { task.isFinished }
        landscape = checkNotNull(task.landscape) { "" + task.error }
        stage.addChild(landscape)
        landscape.setPlay(true)
        fun search(part: LandscapePart): DowntownPart? =
            part as? DowntownPart ?: part.children.firstNotNullOfOrNull { search(it) }
        return checkNotNull(search(landscape.parts)) { "no DowntownPart in the airport" }
    }

    /** A finger's tap on the middle of the neon's art. */
    private fun tapNeon(downtown: DowntownPart) {
        fun art(dob: DisplayObject): TextureBitmap? =
            dob as? TextureBitmap ?: (dob as? DisplayObjectContainer)?.children?.firstNotNullOfOrNull { art(it) }
        val neon = checkNotNull(art(checkNotNull(LandscapePart.find(downtown.container, "b4_mc/neon_mc"))))
        stage.updateTransform()
        val p = neon.localToGlobal(TouchPoint(neon.width / 2, neon.height / 2))
        stage.handleTouchEvent(RsMotionEvent(RsMotionEvent.DOWN, p.x, p.y), 0L)
        stage.handleTouchEvent(RsMotionEvent(RsMotionEvent.UP, p.x, p.y), 100L)
    }

    @Test
    fun aTapOnTheNeonOpensItsAddress() {
        tapNeon(loadDowntown(1))
        val intent = checkNotNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity) { "nothing opened" }
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://app.example?ref=airport_neon", intent.dataString)
    }

    @Test
    fun inModeFourTheNeonOpensNothing() {
        tapNeon(loadDowntown(4))
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun theTownsWindowsLightByTheHourWhileItIsDark() {
        val downtown = loadDowntown(1)
        fun sheets(dob: DisplayObject): List<BuildingWindowSheet> = when (dob) {
            is BuildingWindowSheet -> listOf(dob)
            is DisplayObjectContainer -> dob.children.flatMap { sheets(it) }
            else -> emptyList()
        }
        /** The lit windows of the town at the local hour of Wednesday, 16 December 2026 (GMT). */
        fun litAt(hour: Int): Int {
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
            calendar.set(2026, Calendar.DECEMBER, 16, hour, 0, 0)
            model.moment.setLocalTime(calendar.timeInMillis)
            model.moment.apply()
            return sheets(downtown.container).sumOf { sheet -> sheet.children.count { it.isVisible } }
        }
        assertEquals("the four towers have their sheets", 4, sheets(downtown.container).size)
        assertEquals("no window shows in the noon sun", 0, litAt(12))
        val evening = litAt(18)
        val night = litAt(3)
        assertTrue("offices lit after work, $evening, outnumber the night's duty rooms, $night", evening > night * 2)
    }
}
