package wallpaper

import android.os.Looper
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import app.host.YoHost
import com.squareup.picasso.Picasso
import core.Logger
import java.io.File
import java.lang.reflect.Proxy
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import weatherserver.WeatherServer
import yo.host.YoApplication
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.server.LocationServer
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.weather.WeatherManager
import yo.wallpaper.Wallpaper

/** The live wallpaper set by the user: the service's engine preloads the UI atlas and the home's landscape and shows them with the weather. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoApplication::class)
class WallpaperTest {
    private lateinit var server: WeatherServer
    private val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10

    @Before
    fun setUp() {
        for ((type, name) in listOf(WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance",
                Trackers::class.java to "sInstance")) {
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        server = WeatherServer(File("stubs/servers/weatherserver/weather-data.json"))
        YoServer.weatherUrl = server.url
        LocationServer.url = server.url
    }

    @After
    fun tearDown() {
        server.stop()
        Logger.getLogSignal().removeAll()
        WeatherManager.onWeatherTaskFinish.removeAll()
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    }

    private fun idleUntil(timeoutMs: Long = 20000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The system creates the service and its engine, and gives the engine its surface. */
    private fun startEngine(): Wallpaper.WallpaperEngine {
        val service = Robolectric.buildService(Wallpaper::class.java).create().get()
        val engine = service.onCreateEngine() as Wallpaper.WallpaperEngine
        engine.onCreate(engine.surfaceHolder)
        val renderer = engine.controller.renderer
        renderer.onSurfaceCreated(gl, object : EGLConfig() {})
        renderer.onSurfaceChanged(gl, 540, 876)
        return engine
    }

    @Test
    fun theEngineLoadsTheAtlasAndTheLandscapeChosenForTheHomeAndShowsItsWeather() {
        val host = YoHost.getInstance()
        host.startModelLoad(null)
        idleUntil { host.isReady }
        LocationInfoCollection.get("gn:2640729").setLandscapeId("com.yowindow.airport")
        host.model.locationManager.fixedHomeId = "gn:2640729"

        val engine = startEngine()
        val screen = engine.controller.mainScreen
        idleUntil { screen.landscape != null }
        assertEquals("com.yowindow.airport", screen.landscape!!.definition.id)
        assertNotNull("the UI atlas is the stage's", engine.controller.stage.uiAtlas)
        assertTrue("the landscape is on the stage", engine.controller.stage.children.contains(screen.landscape))
        idleUntil { screen.weatherView.skyText == "Partly cloudy" }
        assertEquals("15°", screen.weatherView.temperatureText)
        assertEquals("Partly cloudy", screen.weatherView.skyText)
        assertTrue("the wallpaper is a session of the host", host.hasPendingRequests())
        engine.onDestroy()
    }
}
