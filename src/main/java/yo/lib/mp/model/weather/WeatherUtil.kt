package yo.lib.mp.model.weather

import kotlin.math.roundToInt
import locale.FeatureFlags
import units.SettingKeys
import units.SettingsStore
import yo.lib.mp.model.yodata.YoNumber

/** The weather's values as text, in the unit system in use; "?" for a value not provided. */
object WeatherUtil {
    private val DIRECTIONS = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")

    @JvmStatic
    fun formatTemperature(weather: MomentWeather, temperature: Float, withUnit: Boolean, withSign: Boolean): String {
        if (temperature.isNaN()) return "?"
        val text = SettingsStore.formatValue(SettingKeys.TEMPERATURE, temperature, false)
        val signed = if (withSign && temperature > 0f && !text.startsWith("0")) "+$text" else text
        return signed + "°" + if (withUnit) SettingsStore.getCurrent().getValue(SettingKeys.TEMPERATURE) else ""
    }

    @JvmStatic
    fun formatFeelsLike(weather: MomentWeather): String =
        FeatureFlags.translate("Feels like") + " " + formatTemperature(weather, weather.feelsLike.value, false, false)

    @JvmStatic
    fun formatDewPoint(weather: MomentWeather): String =
        FeatureFlags.translate("Dew point") + " " + formatTemperature(weather, weather.dewPoint.value, false, false)

    @JvmStatic
    fun formatHumidity(weather: MomentWeather): String =
        FeatureFlags.translate("Humidity") + " " + format(weather.humidity) { it.roundToInt().toString() + "%" }

    @JvmStatic
    fun formatPressureValue(weather: MomentWeather): String =
        format(weather.pressure.value) { SettingsStore.formatValue(SettingKeys.PRESSURE, it, true) }

    @JvmStatic
    fun formatVisibility(weather: MomentWeather): String =
        FeatureFlags.translate("Visibility") + " " + format(weather.visibility) { SettingsStore.formatValue(SettingKeys.VISIBILITY, it, true) }

    @JvmStatic
    fun formatDescription(weather: MomentWeather): String = weather.sky.description.text ?: FeatureFlags.translate(
        when (weather.sky.clouds.value) {
            "overcast" -> "Overcast"
            "mostlyCloudy" -> "Mostly cloudy"
            "partlyCloudy" -> "Partly cloudy"
            else -> "Clear"
        }
    )

    /** The compass direction that the wind blows from, such as "SW", with the degrees if asked. */
    @JvmStatic
    fun formatWindDirection(degrees: Float, short: Boolean, withDegrees: Boolean): String {
        if (degrees.isNaN()) return "?"
        val index = ((degrees % 360f + 360f) % 360f / 45f).roundToInt() % 8
        val name = if (short) DIRECTIONS[index] else FeatureFlags.translate(DIRECTIONS[index])
        return if (withDegrees) "$name ${degrees.roundToInt()}°" else name
    }

    @JvmStatic
    fun formatForecastProvider(providerId: String): String =
        FeatureFlags.translate("Forecast") + ": " + WeatherManager.getProviderName(WeatherRequest.FORECAST, providerId)

    private fun format(number: YoNumber, text: (Float) -> String): String = if (number.isProvided()) text(number.value) else "?"
}
