/*
 * Drives the mini widget provider in the full application through Robolectric's AppWidgetManager
 * shadow. A widget is created, the update broadcast is sent, and the test idles until the provider
 * has filled its views. Deletion arrives either as a broadcast or as a direct onDeleted call. The
 * tests then wait until the host model's widget store and the widget registry no longer hold the
 * id. The expected texts come from the weather the application loads for its home location.
 */
package app.widget

import app.host.AppTestBase
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.widget.TextView
import app.host.YoHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.app.R
import yo.host.YoApplication

/** The mini widget placed on the home screen, drawn by its provider from the home location's weather. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoApplication::class)
class WidgetTest : AppTestBase() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val widgets get() = AppWidgetManager.getInstance(app)

    /** The launcher places the widget; the update broadcast of the widget's id reaches the provider. */
    private fun placeWidget(): Int {
        // The shadow creates the widget and inflates its view from the layout; the update
        // broadcast then names the returned id.
        val id = shadowOf(widgets).createWidget(MiniWidgetProvider::class.java, R.layout.widget_mini)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setComponent(ComponentName(app, MiniWidgetProvider::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return id
    }

    /**
     * Reads a TextView's text from the view that the shadow holds for the widget.
     */
    private fun text(widgetId: Int, viewId: Int): String =
        shadowOf(widgets).getViewFor(widgetId).findViewById<TextView>(viewId).text.toString()

    @Test
    fun theUpdateFillsTheWidgetWithTheHomeLocationsTemperatureAndSky() {
        val id = placeWidget()
        // The views are filled after the broadcast, so the test idles until the sky text appears
        // before checking all three texts.
        idleUntil { text(id, R.id.widget_sky) == "Partly cloudy" }
        assertEquals("Oxford", text(id, R.id.widget_place))
        assertEquals("15°", text(id, R.id.widget_temperature))
        assertEquals("Partly cloudy", text(id, R.id.widget_sky))
        val info = YoHost.getInstance().model.widgetStore.get(id)
        assertNotNull("the store keeps the widget", info)
        // The store ties the widget to the home location id and to layout 1.
        assertEquals("#home", info!!.locationId)
        assertEquals(1, info.layoutId)
    }

    @Test
    fun aDeletedWidgetIsForgottenByTheStoreAndTheRegistry() {
        val id = placeWidget()
        val host = YoHost.getInstance()
        // Waits for a started controller, so the deletion acts on a running widget.
        idleUntil { host.widgetRegistry.getController(id)?.isStarted() == true }
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .setComponent(ComponentName(app, MiniWidgetProvider::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        idleUntil { host.model.widgetStore.get(id) == null }
        assertNull(host.model.widgetStore.get(id))
        assertNull(host.widgetRegistry.getController(id))
        // Once the widget is deleted, the saved widgets setting holds an empty JSON array.
        assertEquals("the saved widgets are written without it", "[]", yo.lib.mp.model.YoModel.settings.getString("widgets"))
    }

    @Test
    fun aDeletionWithAnUnknownIdStillForgetsTheOtherWidgets() {
        val id = placeWidget()
        val host = YoHost.getInstance()
        idleUntil { host.widgetRegistry.getController(id)?.isStarted() == true }
        // id + 1 was never placed, and the provider must still delete the known id that follows it
        // in the array.
        MiniWidgetProvider().onDeleted(app, intArrayOf(id + 1, id))
        idleUntil { host.model.widgetStore.get(id) == null }
        assertNull(host.model.widgetStore.get(id))
        assertNull(host.widgetRegistry.getController(id))
    }
}
