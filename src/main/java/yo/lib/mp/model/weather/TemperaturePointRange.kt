package yo.lib.mp.model.weather

/** The lowest and the highest forecast temperature over a time range, each with its time. */
class TemperaturePointRange(@JvmField val min: Point, @JvmField val max: Point) {
    /**
     * time is mutable so that toLocalTime can shift it in place.
     */
    class Point(@JvmField var time: Long, @JvmField val temperature: Float)

    /** Turns the GMT times into local times of the time zone, in hours. */
    fun toLocalTime(timeZone: Float) {
        /**
         * Shifts both points in place, so calling this twice shifts them twice.
         */
        val offset = time.TimeUtils.getOffsetMillis(timeZone)
        min.time += offset
        max.time += offset
    }
}
