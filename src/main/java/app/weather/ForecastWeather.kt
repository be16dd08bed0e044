package app.weather

import app.display.TextField
import app.display.TextStyle
import context.LocationContext
import home.HomeButtonController
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.UiContainer
import yo.lib.mp.model.weather.WeatherUtil

/**
 * The search widget at the top of the phone's portrait screen: the toolbar's location, by its title,
 * with the temperature of the moment that shows.
 */
class ForecastWeather(private val model: LocationContext) : UiContainer() {
    /** The location's title and temperature. */
    val txt = TextField(TextStyle(18f))

    /**
     * Change events are posted to the thread controller, so update() runs there and not in
     * whatever code fired onChange.
     */
    private val changeListener = EventListener<Any?> { threadController.post { update() } }

    init {
        name = "searchWidget"
        txt.name = "title"
        addChild(txt)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        model.location.onChange.add(changeListener)
        model.momentModel.onChange.add(changeListener)
        update()
    }

    override fun doStageRemoved() {
        // The button controller exists only after getButtonController() was called, so it may be
        // null here.
        buttonController?.stop()
        model.location.onChange.remove(changeListener)
        model.momentModel.onChange.remove(changeListener)
        super.doStageRemoved()
    }

    private fun update() {
        // A posted update can still run after the widget was disposed; it then does nothing.
        if (isDisposed) return
        val title = model.location.getInfo()?.formatTitle() ?: ""
        val w = model.momentModel.weather
        val temperature = if (w.have) WeatherUtil.formatTemperature(w, w.temperature, false, true) else ""
        // With weather, the title and temperature are joined by two spaces; without it, the title
        // stands alone.
        txt.setText(if (temperature.isEmpty()) title else "$title  $temperature")
        invalidate()
    }

    private var buttonController: HomeButtonController? = null

    /** The widget's call for a home location, made on the first call. */
    fun getButtonController(): HomeButtonController =
        buttonController ?: HomeButtonController(this).also { buttonController = it }

    override fun doLayout() {
        // The 8 px margin follows the UI scale: at scale 2 it is 16 px. Off stage, the scale
        // counts as 1.
        val pad = 8f * (stage?.uiManager?.getScale() ?: 1f)
        txt.setX(pad)
        txt.setY((height - txt.height) / 2f)
    }
}
