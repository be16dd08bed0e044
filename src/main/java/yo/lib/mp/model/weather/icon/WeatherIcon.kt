package yo.lib.mp.model.weather.icon

/** The weather icon types, each a frame of the weather icon clips, and how much each one tells. */
object WeatherIcon {
    /**
     * Each value is the frame number in the icon clips, so the numbers must keep matching the
     * clips' frames.
     */
    const val CLEAR = 0
    const val PARTLY_CLOUDY = 1
    const val MOSTLY_CLOUDY = 2
    const val OVERCAST = 3
    const val RAIN = 4
    const val SNOW = 5
    const val THUNDERSTORM = 6
    const val CLEAR_NIGHT = 7
    const val PARTLY_CLOUDY_NIGHT = 8

    /** 0 for a clear sky, more for icons that tell more: the more important icon shows where two meet. */
    fun getImportanceIndex(type: Int): Int = when (type) {
        // Night icons rank with their day forms: clear night as CLEAR (0), partly cloudy night as
        // PARTLY_CLOUDY (1).
        CLEAR_NIGHT -> 0
        PARTLY_CLOUDY_NIGHT -> 1
        else -> type
    }
}
