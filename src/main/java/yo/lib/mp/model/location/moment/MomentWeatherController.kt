package yo.lib.mp.model.location.moment

import yo.lib.mp.model.weather.CurrentWeather
import yo.lib.mp.model.weather.MomentWeather

/**
 * The weather side of a moment model: the location's current weather, the number of forecast
 * days a free licence may see, and a debug weather that replaces the moment's weather once
 * [invalidate] is called after it was edited.
 */
class MomentWeatherController(private val model: MomentModel) {
    private var debugWeather: MomentWeather? = null

    /** The forecast days that may be shown, or 0 for no limit. */
    var limitedDaysCount = 0
        private set

    fun getCurrentWeather(): CurrentWeather = model.location.weather.current

    fun setLimitedDaysCount(value: Int) {
        if (limitedDaysCount == value) return
        limitedDaysCount = value
        // Tells forecast listeners to read again, because the limit changes which days have
        // weather.
        model.location.weather.forecast.onChange.dispatch(null)
    }

    /** The weather to edit for debugging; it starts as a copy of the moment's weather. */
    fun getDebugWeather(): MomentWeather {
        var weather = debugWeather
        if (weather == null) {
            weather = MomentWeather()
            // A copy is made only on the first call; later calls return the same, possibly edited,
            // object.
            weather.setContent(model.weather)
            debugWeather = weather
        }
        return weather
    }

    /** Puts the edited debug weather on the moment. */
    fun invalidate() {
        // Does nothing before getDebugWeather() was first called.
        val weather = debugWeather ?: return
        model.weather.setContent(weather)
        // Dispatched by hand, since setContent() alone tells nobody.
        model.weather.onChange.dispatch(null)
    }
}
