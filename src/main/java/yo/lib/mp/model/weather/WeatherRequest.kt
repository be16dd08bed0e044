package yo.lib.mp.model.weather

/** What to load: the "current" or "forecast" weather of a location; manual when the user asked. */
class WeatherRequest(val locationId: String, val requestId: String, val manual: Boolean = false) {
    override fun toString(): String = "$requestId weather of $locationId"

    companion object {
        /**
         * These values are also the request names in the URL and the second part of the cache
         * keys.
         */
        const val CURRENT = "current"
        const val FORECAST = "forecast"
    }
}
