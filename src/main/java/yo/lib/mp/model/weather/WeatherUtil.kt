/*
 * Each formatter reads one part of a MomentWeather and builds display text from it. Labels go
 * through FeatureFlags.translate, and temperature, pressure and visibility go through
 * SettingsStore.formatValue. The update time goes through formatUpdateTimeWhen, which turns an
 * elapsed span into a relative phrase. The private format helper holds the missing-value check for
 * humidity, pressure and visibility.
 */
package yo.lib.mp.model.weather

import kotlin.math.roundToInt
import time.TimeUtils
import locale.FeatureFlags
import units.SettingKeys
import units.SettingsStore
import yo.lib.mp.model.yodata.YoNumber

/** The weather's values as text, in the unit system in use; "?" for a value not provided. */
object WeatherUtil {
    /**
     * These are eight compass points, one for each 45 degrees, clockwise from north.
     * formatWindDirection indexes this array and sends the name to translation for the long form.
     */
    private val DIRECTIONS = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")

    @JvmStatic
    fun formatTemperature(weather: MomentWeather, number: YoNumber, withUnit: Boolean, withSign: Boolean): String {
        val temperature = number.value
        if (temperature.isNaN()) return "?"
        val text = SettingsStore.formatValue(SettingKeys.TEMPERATURE, temperature, false)
        // The plus sign is added only above zero and only when the formatted text does not start
        // with 0, so a small positive value that formats as 0 stays unsigned. Negative text
        // already carries its minus.
        val signed = if (withSign && temperature > 0f && !text.startsWith("0")) "+$text" else text
        return signed + "°" + if (withUnit) SettingsStore.getCurrent().getValue(SettingKeys.TEMPERATURE) else ""
    }

    @JvmStatic
    fun formatFeelsLike(weather: MomentWeather): String =
        FeatureFlags.translate("Feels like") + " " + formatTemperature(weather, weather.feelsLike, false, false)

    @JvmStatic
    fun formatDewPoint(weather: MomentWeather): String =
        FeatureFlags.translate("Dew point") + " " + formatTemperature(weather, weather.dewPoint, false, false)

    @JvmStatic
    fun formatHumidity(weather: MomentWeather): String =
        FeatureFlags.translate("Humidity") + " " + format(weather.humidity) { it.roundToInt().toString() + "%" }

    @JvmStatic
    fun formatPressureValue(weather: MomentWeather): String =
        format(weather.pressure.value) { SettingsStore.formatValue(SettingKeys.PRESSURE, it, true) }

    @JvmStatic
    fun formatVisibility(weather: MomentWeather): String =
        FeatureFlags.translate("Visibility") + " " + format(weather.visibility) { SettingsStore.formatValue(SettingKeys.VISIBILITY, it, true) }

    /**
     * The provider's own text comes first. Without it, the cloud value picks a translated name,
     * and an unknown or missing cloud value reads as Clear.
     */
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
        // The angle is brought into 0..360 first so that negative angles work, then rounded to the
        // nearest 45-degree sector. 350 gives 7.8, which rounds to 8 and wraps by % 8 to N. -30
        // becomes 330, which gives index 7, NW.
        val index = ((degrees % 360f + 360f) % 360f / 45f).roundToInt() % 8
        val name = if (short) DIRECTIONS[index] else FeatureFlags.translate(DIRECTIONS[index])
        return if (withDegrees) "$name ${degrees.roundToInt()}°" else name
    }

    @JvmStatic
    fun formatForecastProvider(providerId: String): String =
        FeatureFlags.translate("Forecast") + ": " + WeatherManager.getProviderName(WeatherRequest.FORECAST, providerId)

    /** "Updated 5 min ago": when the weather was updated, seen at [now]; empty when not known. */
    @JvmStatic
    fun formatUpdateTime(weather: MomentWeather, now: Long): String {
        val time = weather.updateTime.value
        if (TimeUtils.isUnset(time)) return ""
        return FeatureFlags.translate("Updated") + " " + formatUpdateTimeWhen(time, now)
    }

    /** "Updated 5 min ago", seen now; the same text by day and by night. */
    @JvmStatic
    fun formatUpdateTime(weather: MomentWeather, isDay: Boolean): String = formatUpdateTime(weather, TimeUtils.now())

    /** "just now", "5 min ago", "3 h ago" or "2 days ago": how long before [now] the time was. */
    @JvmStatic
    @JvmOverloads
    fun formatUpdateTimeWhen(time: Long, now: Long = TimeUtils.now()): String {
        // This counts whole minutes elapsed. A time after now is clamped to 0, so it shows as just
        // now.
        val minutes = ((now - time) / 60000L).coerceAtLeast(0L)
        return when {
            minutes < 1 -> FeatureFlags.translate("just now")
            minutes < 60 -> FeatureFlags.format("{0} min ago", minutes)
            // Hours are used below 48 hours and are truncated, so 90 minutes reads "1 h ago" and
            // 47 hours reads "47 h ago". From 48 hours the text counts whole days, so 50 hours
            // gives 2.
            minutes < 48 * 60 -> FeatureFlags.format("{0} h ago", minutes / 60)
            else -> FeatureFlags.format("{0} days ago", minutes / (24 * 60))
        }
    }

    private fun format(number: YoNumber, text: (Float) -> String): String = if (number.isProvided()) text(number.value) else "?"
}
