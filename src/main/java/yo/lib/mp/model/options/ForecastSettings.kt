package yo.lib.mp.model.options

/** Whether the forecast is downloaded in the background, beside the current weather; on unless turned off. */
object ForecastSettings {
    @JvmStatic
    fun isForecastEnabled(): Boolean = GeneralSettings.getBoolean("forecastEnabled", true)
}
