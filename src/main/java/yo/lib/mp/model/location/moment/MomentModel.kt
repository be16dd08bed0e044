package yo.lib.mp.model.location.moment

import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Signal
import rs.lib.mp.time.Moment
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.MomentWeather

/**
 * The weather, the sun and the moon at a moment at a location: the current weather while the moment
 * is live, else the forecast for its time; the forecast stands in for a live moment's current
 * weather that has not come (substituted). A failed load shows as the weather's error. Changes are
 * told on [onChange], a DataEvent whose data is the [MomentModelDelta].
 */
class MomentModel(@JvmField val location: Location) {
    val onChange = Signal<DataEvent>()
    @JvmField
    val moment = Moment()
    @JvmField
    val weather = MomentWeather()
    /** The sun and the moon at the moment. */
    @JvmField
    val astro = Astro()
    /** The moment's local day: sunrise, sunset, the moon. */
    @JvmField
    val day = MomentDay()

    private val update: (Any?) -> Unit = { update(true) }
    private val updateWeather: (Any?) -> Unit = { update(false) }

    init {
        location.onChange.add(update)
        location.weather.current.onChange.add(updateWeather)
        location.weather.forecast.onChange.add(updateWeather)
        moment.onChange.add(update)
        update(true)
    }

    /** Reads the weather, the sun and the moon again; [all] when the place or the moment changed. */
    private fun update(all: Boolean) {
        location.getInfo()?.let { moment.setTimeZone(it.getTimeZone()) }
        val current = location.weather.current
        if (moment.isLive && (current.weather.have || current.error != null)) {
            weather.setContent(current.weather)
            weather.error = current.error
        } else {
            val interval = location.weather.forecast.findInterval(moment.gmt)
            if (interval != null) weather.setContent(interval.getWeather()) else weather.readJson(null)
            weather.error = location.weather.forecast.error ?: current.error
            weather.isSubstituted = moment.isLive
        }
        weather.originalWeather = if (weather.isSubstituted) current.weather else weather
        var latitude = Float.NaN
        var longitude = Float.NaN
        try {
            location.getInfo()?.let {
                latitude = it.serverInfo.latitude
                longitude = it.serverInfo.longitude
            }
        } catch (e: IllegalStateException) {
            // the info is not read yet: the sun's place is not known
        }
        astro.update(moment.gmt, latitude, longitude)
        day.update(moment.dayStart, moment.timeZone, latitude, longitude)
        onChange.dispatch(DataEvent("change", MomentModelDelta(all, true)))
    }

    fun dispose() {
        location.onChange.remove(update)
        location.weather.current.onChange.remove(updateWeather)
        location.weather.forecast.onChange.remove(updateWeather)
        moment.onChange.remove(update)
    }
}
