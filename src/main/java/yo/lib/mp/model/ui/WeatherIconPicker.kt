package yo.lib.mp.model.ui

import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.icon.WeatherIcon

/** Picks the stage's weather icons; made on first use by the stage and disposed with it. */
class WeatherIconPicker {
    /** The [WeatherIcon] type for the weather: a thunderstorm, rain or snow first, else the clouds, by day or night. */
    fun pick(weather: MomentWeather, isNight: Boolean): Int {
        val sky = weather.sky
        // Order matters. A thunderstorm wins over any precipitation, and snow is checked before
        // have(), so snowfall never shows as rain.
        return when {
            sky.thunderstorm.have() -> WeatherIcon.THUNDERSTORM
            sky.precipitation.isSnow -> WeatherIcon.SNOW
            sky.precipitation.have() -> WeatherIcon.RAIN
            else -> when (sky.clouds.value) {
                "overcast" -> WeatherIcon.OVERCAST
                "mostlyCloudy" -> WeatherIcon.MOSTLY_CLOUDY
                "partlyCloudy" -> if (isNight) WeatherIcon.PARTLY_CLOUDY_NIGHT else WeatherIcon.PARTLY_CLOUDY
                else -> if (isNight) WeatherIcon.CLEAR_NIGHT else WeatherIcon.CLEAR
            }
        }
    }

    fun dispose() {
    }
}
