package yo.lib.mp.model.location.moment

import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Signal
import rs.lib.mp.time.Moment
import time.TimeUtils
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.MomentWeather

/**
 * The weather, the sun and the moon at a moment at a location: the current weather while the moment
 * is live, else the forecast for its time; the forecast stands in for a live moment's current
 * weather that has not come (substituted). A failed load shows as the weather's error. Changes are
 * told on [onChange], a DataEvent whose data is the [MomentModelDelta].
 */
class MomentModel @JvmOverloads constructor(@JvmField val location: Location, @JvmField val name: String? = null) {
    val onChange = Signal<DataEvent>()
    @JvmField
    val moment = Moment()
    @JvmField
    val weather = MomentWeather()
    /** The sun and the moon at the moment. */
    @JvmField
    val astro = Astro()
    /** The moment's local day: sunrise, sunset, the moon, the forecast temperatures. */
    @JvmField
    val day = MomentDay(this)
    private var enabled = false
    /** Moves the moment: live, or at once to another moment. */
    @JvmField
    val momentController = MomentController(this)
    /** The current weather, the licence's day limit and the debug weather. */
    @JvmField
    val weatherController = MomentWeatherController(this)

    /**
     * Requires the location to dispatch DataEvents carrying a LocationDelta; any other event fails
     * the casts.
     */
    private val update: (Any?) -> Unit = { e -> update(((e as DataEvent).data as LocationDelta).all) }
    private val updateMoment: (Any?) -> Unit = { update(true) }

    init {
        // A new model already listens to its location and moment, so dispose() is needed to stop
        // it.
        setEnabled(true)
    }

    /** A disabled model stops following its location and moment; enabled again, it catches up. */
    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        if (value) {
            location.onChange.add(update)
            moment.onChange.add(updateMoment)
            update(true)
        } else {
            location.onChange.remove(update)
            moment.onChange.remove(updateMoment)
        }
    }

    /** Whether the sun is down at the moment. */
    fun isNight(): Boolean = astro.sunMoonState.sunPosition.elevation < Astro.HORIZON

    /** Reads the weather, the sun and the moon again; [all] when the place or the moment changed. */
    private fun update(all: Boolean) {
        // The time zone comes first, because the day limit and the day below are worked out in the
        // place's zone.
        location.getInfo()?.let { moment.setTimeZone(it.getTimeZone()) }
        val current = location.weather.current
        // Current weather is used for a live moment once it has weather or has failed; otherwise
        // the forecast is used.
        if (moment.isLive && (current.weather.have || current.error != null)) {
            weather.setContent(current.weather)
            weather.error = current.error
        } else {
            // past a free licence's days the moment has no weather, as the forecast panel's locked tiles show none
            val limit = weatherController.limitedDaysCount
            // Example: with a limit of 3, today and the next two days have weather, and any day
            // from today + 3 days on has none.
            val limited = limit > 0 && moment.getDayStart() >= TimeUtils.getTodayStart(moment.timeZone) + limit * TimeUtils.DAY_MS
            val interval = if (limited) null else location.weather.forecast.findForecastIntervalForGmt(moment.gmt)
            // readJson(null) clears the weather when no forecast interval covers the moment.
            if (interval != null) weather.setContent(interval.getWeather()) else weather.readJson(null)
            // The forecast's error wins over the current weather's.
            weather.error = location.weather.forecast.error ?: current.error
            // Reaching here while live means the current weather has not come, so the forecast is
            // standing in for it.
            weather.isSubstituted = moment.isLive
        }
        // originalWeather points to the real current weather while substituted, else to this
        // weather itself.
        weather.originalWeather = if (weather.isSubstituted) current.weather else weather
        astro.update(moment.gmt, location.getLatitude(), location.getLongitude())
        day.apply()
        weather.onChange.dispatch(null)
        // Always reports weather changed, whatever caused the update.
        onChange.dispatch(DataEvent("change", MomentModelDelta(all, true)))
    }

    fun dispose() {
        setEnabled(false)
    }
}
