package z9

import yo.lib.mp.model.options.GeneralSettings

/** Whether the forecast is downloaded in the background, beside the current weather; on unless turned off. */
object ForecastSettings {
    @JvmStatic
    fun isForecastEnabled(): Boolean = GeneralSettings.getBoolean("forecastEnabled", true)
}
