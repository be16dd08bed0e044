package yo.lib.mp.model.weather

/** Forecast weather over a GMT time interval. */
class WeatherInterval(val start: Long, val end: Long, private val weather: MomentWeather) {
    fun getWeather(): MomentWeather = weather

    fun contains(gmt: Long): Boolean = gmt >= start && gmt < end
}
