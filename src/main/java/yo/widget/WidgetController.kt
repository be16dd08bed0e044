package yo.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import app.host.YoHost
import app.widget.WeatherWidgetInfo
import widget.MomentWeatherView
import yo.app.R
import yo.lib.mp.model.location.Location

/**
 * Draws one home-screen widget: the weather of its location, loaded when it starts, put on the
 * widget's views each time the weather changes, whenever the widget is asked to update and when
 * the screen turns, which gives the widget another size.
 */
class WidgetController(private val context: Context, info: WeatherWidgetInfo) : YoHost.OrientationListener {
    /** The widget's info and the location it shows. */
    class Widget(val info: WeatherWidgetInfo, val location: Location)

    val widget = Widget(info, Location(YoHost.getInstance().model.locationManager))
    private val weatherView = MomentWeatherView()
    private var started = false
    private val onWeatherChange: (Any?) -> Unit = { refreshViews() }

    fun isStarted(): Boolean = started

    fun start() {
        // Set before the listener and the select, so weather that changes during the select is
        // drawn rather than dropped by refreshViews.
        started = true
        widget.location.weather.current.onChange.add(onWeatherChange)
        YoHost.getInstance().addOrientationListener(this)
        widget.location.select(widget.info.locationId)
        // Drawn once even if the weather was already there and no change follows.
        refreshViews()
    }

    override fun onPortraitChanged(isPortrait: Boolean) {
        refreshViews()
    }

    /** Draws the views again, unless a weather load is running, which draws them when it is done. */
    fun refreshViewsIfIdle() {
        if (widget.location.weather.getWeatherTask() != null) return
        refreshViews()
    }

    /** A broadcast addressed to this widget: it is drawn again. */
    fun onNewIntent(intent: Intent) {
        refreshViewsIfIdle()
    }

    /** The widget was resized: its views are laid out again. */
    fun onOptionsChanged(options: Bundle) {
        refreshViews()
    }

    fun dispose() {
        widget.location.weather.current.onChange.remove(onWeatherChange)
        started = false
    }

    private fun refreshViews() {
        // Nothing is drawn before start or after dispose, so orientation callbacks that still come
        // after dispose draw nothing.
        if (!started) return
        weatherView.update(widget.location)
        // A full new set of views each time; updateAppWidget replaces what the widget showed.
        val views = RemoteViews(context.packageName, R.layout.widget_mini)
        weatherView.fill(views)
        AppWidgetManager.getInstance(context).updateAppWidget(widget.info.widgetId, views)
    }
}
