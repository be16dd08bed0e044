package widget

import android.widget.RemoteViews
import app.display.TextField
import app.display.TextStyle
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.app.R
import yo.lib.mp.gl.landscape.core.LandscapeInfo
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.WeatherUtil

/**
 * The current weather of a location as text: the place, the temperature and the sky. On the live
 * wallpaper's stage it is three text fields in the style's fonts; on a home-screen widget it
 * fills the widget's views.
 */
class MomentWeatherView : DisplayObjectContainer() {
    /**
     * These are default sizes until the font style setters replace them.
     */
    private val placeField = TextField(TextStyle(12f))
    private val temperatureField = TextField(TextStyle(36f))
    private val skyField = TextField(TextStyle(15f))

    /** Tints the texts for the landscape behind them. */
    val colorAdjuster: ColorAdjuster? = ColorAdjuster()

    /**
     * arrange stacks the fields in this order: place, temperature, sky.
     */
    init {
        addChild(placeField)
        addChild(temperatureField)
        addChild(skyField)
    }

    val placeText: String get() = placeField.text
    val temperatureText: String get() = temperatureField.text
    val skyText: String get() = skyField.text

    fun setFontStyle(style: TextStyle) {
        // The main style goes to the sky line and the small style goes to the place line.
        skyField.setFontStyle(style)
        // The fields are stacked again because a new font changes their heights.
        arrange()
    }

    fun setSmallFontStyle(style: TextStyle) {
        placeField.setFontStyle(style)
        arrange()
    }

    fun setTemperatureFontStyle(style: TextStyle) {
        temperatureField.setFontStyle(style)
        arrange()
    }

    /** Takes the texts from the location's current weather; "?" while there is none. */
    fun update(location: Location) {
        val weather = location.weather.current.weather
        // A location without info shows an empty place line.
        placeField.text = location.getInfo()?.name ?: ""
        temperatureField.text = WeatherUtil.formatTemperature(weather, weather.temperature, false, false)
        skyField.text = if (weather.have) WeatherUtil.formatDescription(weather) else "?"
        arrange()
    }

    /** Puts the texts on a widget's views. */
    fun fill(views: RemoteViews) {
        // These are the texts from the last update, not freshly read weather.
        views.setTextViewText(R.id.widget_place, placeField.text)
        views.setTextViewText(R.id.widget_temperature, temperatureField.text)
        views.setTextViewText(R.id.widget_sky, skyField.text)
    }

    private fun arrange() {
        // For example, a place field 16 high and a temperature field 40 high put the sky line at y
        // 56.
        temperatureField.y = placeField.height
        skyField.y = temperatureField.y + temperatureField.height
    }

    /** White texts over a landscape's day view, pale blue over a view taken at night. */
    inner class ColorAdjuster {
        fun update(landscapeId: String) {
            val info: LandscapeInfo? = NativeLandscapeIds.findDefinition(landscapeId)
            // An unknown landscape id gives null and counts as day.
            val color = if (info?.isNight == true) 0xc8d8ff else 0xffffff
            placeField.color = color
            temperatureField.color = color
            skyField.color = color
        }
    }
}
