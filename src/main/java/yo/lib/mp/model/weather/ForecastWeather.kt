package yo.lib.mp.model.weather

import date.TimeRange
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil
import time.TimeUtils

/** A location's forecast: weather over consecutive intervals, or the error of the last load. */
class ForecastWeather {
    val onChange = Signal<Any?>()
    val intervals = ArrayList<WeatherInterval>()
    var providerId: String? = null
        private set
    var error: RsError? = null
        private set
    /** When the long-term forecast shown was downloaded (GMT ms), or TimeUtils.UNSET before any. */
    var downloadLongtermGmt = TimeUtils.UNSET
    /**
     * LocationWeather sets this. While it is null, loadWeather does nothing.
     */
    internal var loader: ((manual: Boolean, refresh: Boolean, background: Boolean) -> Unit)? = null

    /** Loads the forecast of the location; the flags are those of [CurrentWeather.loadWeather]. */
    @JvmOverloads
    fun loadWeather(manual: Boolean, refresh: Boolean = false, background: Boolean = false) {
        loader?.invoke(manual, refresh, background)
    }

    /** Takes the weather server's answer. */
    fun apply(json: JsonObject) {
        val forecast = JsonUtil.getObject(json, "forecast")
        providerId = JsonUtil.getString(forecast, "providerId")
        // The intervals are replaced, not merged with the earlier ones.
        intervals.clear()
        for (element in JsonUtil.getArray(forecast, "intervals") ?: emptyList()) {
            // Entries that are not JSON objects are skipped.
            val item = element as? JsonObject ?: continue
            val weather = MomentWeather()
            weather.readJson(JsonUtil.getObject(item, "weather"))
            // An interval without its own providerId takes the forecast's.
            weather.providerId = weather.providerId ?: providerId
            weather.source = WeatherRequest.FORECAST
            val interval = WeatherInterval(TimeUtils.parseTime(JsonUtil.getString(item, "start")), TimeUtils.parseTime(JsonUtil.getString(item, "end")), weather)
            // Links each interval to the next, so the chain follows the array order.
            intervals.lastOrNull()?.next = interval
            intervals.add(interval)
        }
        error = null
        onChange.dispatch(null)
    }

    fun applyError(error: RsError) {
        // The intervals stay as they were, and only the error is set.
        this.error = error
        onChange.dispatch(null)
    }

    /** The index of the interval holding the GMT time, or -1. */
    fun findForecastPointIndexForGmt(gmt: Long): Int = intervals.indexOfFirst { it.contains(gmt) }

    /**
     * Null when no interval holds the time (index -1). Intervals are half-open, so a time on a
     * boundary belongs to the later interval.
     */
    fun findForecastIntervalForGmt(gmt: Long): WeatherInterval? = intervals.getOrNull(findForecastPointIndexForGmt(gmt))

    /**
     * This is the live list, which apply clears and refills.
     */
    fun getForecastIntervals(): List<WeatherInterval> = intervals

    /** The lowest and highest temperature of the intervals that overlap the GMT range, or null for none. */
    fun findTemperatureRange(startGmt: Long, endGmt: Long): TemperaturePointRange? {
        var min: TemperaturePointRange.Point? = null
        var max: TemperaturePointRange.Point? = null
        for (interval in intervals) {
            // Only intervals that overlap the range count. One that touches it only at an end is
            // skipped.
            if (interval.end <= startGmt || interval.start >= endGmt) continue
            val t = interval.getWeather().temperature.value
            // A NaN temperature means no value, so that interval is skipped.
            if (t.isNaN()) continue
            // The point's time is the middle of the overlap. An interval from 10:00 to 13:00 with
            // a range from 12:00 to 18:00 gives 12:30.
            val time = (maxOf(interval.start, startGmt) + minOf(interval.end, endGmt)) / 2
            // Strict comparisons, so the earliest interval with the extreme temperature keeps it.
            if (min == null || t < min.temperature) min = TemperaturePointRange.Point(time, t)
            if (max == null || t > max.temperature) max = TemperaturePointRange.Point(time, t)
        }
        // Null when no overlapping interval has a temperature.
        return if (min != null && max != null) TemperaturePointRange(min, max) else null
    }

    fun getLastResponseLongtermProviderId(): String? = providerId

    /**
     * The GMT range of the long-term part of the forecast: the day-long intervals at its end, after
     * the hourly ones; null when it has none.
     */
    fun getLongTermGmtRange(): TimeRange? {
        val day = 24 * 60 * 60 * 1000L
        var first = intervals.size
        // Walks back from the end while the intervals last at least a day. With 48 hourly
        // intervals followed by 7 daily ones, first ends at 48.
        while (first > 0 && intervals[first - 1].end - intervals[first - 1].start >= day) first--
        if (first == intervals.size) return null
        return TimeRange(intervals[first].start, intervals.last().end)
    }
}
