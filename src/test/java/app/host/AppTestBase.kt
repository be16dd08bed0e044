package app.host

import android.os.Looper
import app.render.GlStageRenderer
import androidx.work.impl.WorkManagerImpl
import billing.StoreBilling
import androidx.work.impl.constraints.trackers.Trackers
import com.squareup.picasso.Picasso
import core.AppContext
import core.Logger
import java.io.File
import java.lang.reflect.Proxy
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.TouchPoint
import core.DevFlags
import weatherserver.WeatherServer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.LocationServer
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.weather.WeatherManager

/**
 * A test of the app as the device starts it, on the weather and location server stand-in. Each test
 * is a new start of the app in the same JVM: what an earlier one left in statics goes before it and
 * after it.
 */
abstract class AppTestBase {
    protected lateinit var server: WeatherServer
    /** The device's GL, whose calls do nothing. */
    protected val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10

    @Before
    fun startTheWeatherServer() {
        // WorkManager is first used by the model load: the one of an earlier test goes before it
        for ((type, name) in listOf(WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance",
                Trackers::class.java to "sInstance")) {
            // The singletons are private statics, cleared by reflection so the model load makes
            // new ones for this test's application.
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // Relative to the working directory the tests run in.
        server = WeatherServer(File("stubs/servers/weatherserver/weather-data.json"))
        // The model's weather and location requests go to the local server.
        YoServer.weatherUrl = server.url
        LocationServer.url = server.url
    }

    @After
    fun stopTheWeatherServer() {
        server.stop()
        DevFlags.isDebug = false
        (YoModel.licenseManager.billingModel as StoreBilling?)?.setPurchasedForTest(false, false)
        AppContext.failedResourceName = null
        Logger.getLogSignal().removeAll()
        WeatherManager.onWeatherTaskFinish.removeAll()
        // Cleared so that the next test builds it with its own context.
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    }

    protected fun idleUntil(timeoutMs: Long = 20000, done: () -> Boolean) {
        // Returns without failing when the time runs out, so callers assert afterwards. A
        // condition already true idles nothing.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // Real time passes so background threads get on, since only the main looper is run
            // here.
            Thread.sleep(10)
        }
    }

    /** The user's finger on the middle of a control, through its stage's touch. */
    protected fun tap(control: UiControl) {
        val p = control.localToGlobal(TouchPoint(control.width / 2, control.height / 2), TouchPoint())
        // A down and an up at the same point with time 0 make a tap.
        control.stage!!.handleTouchEvent(RsMotionEvent(RsMotionEvent.DOWN, p.x, p.y), 0L)
        control.stage!!.handleTouchEvent(RsMotionEvent(RsMotionEvent.UP, p.x, p.y), 0L)
    }

    /** The device gives the view its surface: the renderer makes the stage. */
    protected fun giveSurface(renderer: GlStageRenderer, width: Int = 540, height: Int = 876) {
        // Created before changed, as the device calls them; the default size is 540 by 876.
        renderer.onSurfaceCreated(gl, object : EGLConfig() {})
        renderer.onSurfaceChanged(gl, width, height)
    }
}
