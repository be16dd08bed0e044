package yo.lib.mp.model.location.moment

import time.TimeUtils
import yo.lib.mp.model.weather.TemperaturePointRange

/**
 * The local day of a moment at a place: its sunrise and sunset (the sun's upper edge at the
 * horizon, with refraction) and the moon then. Worked out again only when the day or the place
 * changes.
 */
class MomentDay(private val model: MomentModel) {
    private val sunRiseSetTime = SunRiseSetTime()
    private var dayStart = Long.MIN_VALUE
    private var timeZone = Float.NaN
    private var latitude = Float.NaN
    private var longitude = Float.NaN
    private var moonGrowing = false

    /** Local times; 0 for a sunrise or sunset that the day has none of. */
    class SunRiseSetTime {
        internal var sunrise = 0L
        internal var sunset = 0L
        /** Minutes with the sun up. */
        internal var dayLengthMinutes = 0

        fun getSunrise(): Long = sunrise

        fun getSunset(): Long = sunset
    }

    fun getSunRiseSetTime(): SunRiseSetTime = sunRiseSetTime

    /** The day's local start; TimeUtils.UNSET before the day is worked out. */
    val date: Long get() = if (dayStart == Long.MIN_VALUE) TimeUtils.UNSET else dayStart

    fun isMoonGrowing(): Boolean = moonGrowing

    /** Minutes with the sun up in the day; -1 when the place is not known. */
    fun getDayLengthMinutes(): Int = if (latitude.isNaN()) -1 else sunRiseSetTime.dayLengthMinutes

    /** The lowest and highest forecast temperature over the GMT range, with their times. */
    fun findForecastTemperatureRangeGmtForGmtRange(startGmt: Long, endGmt: Long): TemperaturePointRange? =
        model.location.weather.forecast.findTemperatureRange(startGmt, endGmt)

    /** Brings the day up to the model's moment and place. */
    fun apply() {
        update(model.moment.dayStart, model.moment.timeZone, model.location.getLatitude(), model.location.getLongitude())
    }

    private fun update(localDayStart: Long, timeZone: Float, latitude: Float, longitude: Float) {
        // The latitude and longitude are compared with equals(), so NaN matches NaN and an unknown
        // place is not worked out again. The time zone starts as NaN, so the first call always
        // computes.
        if (dayStart == localDayStart && this.timeZone == timeZone && this.latitude.equals(latitude) && this.longitude.equals(longitude)) return
        dayStart = localDayStart
        this.timeZone = timeZone
        this.latitude = latitude
        this.longitude = longitude
        val offset = TimeUtils.getOffsetMillis(timeZone)
        val gmtStart = localDayStart - offset
        // Decided at local noon, so the value holds for the day as a whole.
        moonGrowing = Astro.isMoonGrowing(gmtStart + DAY / 2)
        // Cleared before the place check, so an unknown place reports no sunrise, no sunset and a
        // zero day length.
        sunRiseSetTime.sunrise = 0L
        sunRiseSetTime.sunset = 0L
        sunRiseSetTime.dayLengthMinutes = 0
        if (latitude.isNaN() || longitude.isNaN()) return
        var previous = Astro.computeSunElevation(gmtStart, latitude, longitude) - Astro.HORIZON
        // Steps a minute at a time through the day, 1440 evaluations per change of day or place.
        for (minute in 1..1440) {
            val gmt = gmtStart + minute * MINUTE
            val h = Astro.computeSunElevation(gmt, latitude, longitude) - Astro.HORIZON
            if (h > 0) sunRiseSetTime.dayLengthMinutes++
            if ((previous <= 0) != (h <= 0)) {
                // the crossing, between this minute and the one before
                val crossing = gmt - MINUTE + (MINUTE * previous / (previous - h)).toLong() + offset
                if (h > 0) {
                    // Keeps the first sunrise of the day but the last sunset.
                    if (sunRiseSetTime.sunrise == 0L) sunRiseSetTime.sunrise = crossing
                } else {
                    sunRiseSetTime.sunset = crossing
                }
            }
            previous = h
        }
    }

    private companion object {
        const val MINUTE = 60000L
        const val DAY = 86400000L
    }
}
