package app.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import app.host.YoHost
import com.squareup.picasso.Picasso
import core.Logger
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import weatherserver.WeatherServer
import yo.app.R
import yo.host.YoApplication
import yo.lib.mp.model.server.LocationServer
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.weather.WeatherManager

/** The mini widget placed on the home screen, drawn by its provider from the home location's weather. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoApplication::class)
class WidgetTest {
    private lateinit var server: WeatherServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val widgets get() = AppWidgetManager.getInstance(app)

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

    /** The launcher places the widget; the update broadcast of the widget's id reaches the provider. */
    private fun placeWidget(): Int {
        val id = shadowOf(widgets).createWidget(MiniWidgetProvider::class.java, R.layout.widget_mini)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setComponent(ComponentName(app, MiniWidgetProvider::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return id
    }

    private fun text(widgetId: Int, viewId: Int): String =
        shadowOf(widgets).getViewFor(widgetId).findViewById<TextView>(viewId).text.toString()

    @Test
    fun theUpdateFillsTheWidgetWithTheHomeLocationsTemperatureAndSky() {
        val id = placeWidget()
        idleUntil { text(id, R.id.widget_sky) == "Partly cloudy" }
        assertEquals("Oxford", text(id, R.id.widget_place))
        assertEquals("15°", text(id, R.id.widget_temperature))
        assertEquals("Partly cloudy", text(id, R.id.widget_sky))
        val info = YoHost.getInstance().model.widgetStore.get(id)
        assertNotNull("the store keeps the widget", info)
        assertEquals("#home", info!!.locationId)
        assertEquals(1, info.layoutId)
    }

    @Test
    fun aDeletedWidgetIsForgottenByTheStoreAndTheRegistry() {
        val id = placeWidget()
        val host = YoHost.getInstance()
        idleUntil { host.widgetRegistry.getController(id)?.isStarted() == true }
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .setComponent(ComponentName(app, MiniWidgetProvider::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        idleUntil { host.model.widgetStore.get(id) == null }
        assertNull(host.model.widgetStore.get(id))
        assertNull(host.widgetRegistry.getController(id))
        assertEquals("the saved widgets are written without it", "[]", yo.lib.mp.model.YoModel.settings.getString("widgets"))
    }
}
