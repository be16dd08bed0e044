package yo.lib.mp.model.weather

/** Forecast weather over a GMT time interval; [next] is the interval after it in the forecast. */
class WeatherInterval(val start: Long, val end: Long, private val weather: MomentWeather) {
    @JvmField
    var next: WeatherInterval? = null

    fun getWeather(): MomentWeather = weather

    /**
     * Half-open: the start is included and the end is not, so adjacent intervals never both hold a
     * time.
     */
    fun contains(gmt: Long): Boolean = gmt >= start && gmt < end
}
