package yo.lib.mp.model.location.moment

import rs.lib.mp.event.Signal
import rs.lib.mp.time.Moment
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.MomentWeather

/**
 * The weather, the sun and the moon at a moment at a location: the current weather while the moment is live, else the
 * forecast for its time. A failed load shows as the weather's error. Changes are told on
 * [onChange].
 */
class MomentModel(@JvmField val location: Location) {
    val onChange = Signal<Any?>()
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

    private val update: (Any?) -> Unit = { update() }

    init {
        location.onChange.add(update)
        location.weather.current.onChange.add(update)
        location.weather.forecast.onChange.add(update)
        moment.onChange.add(update)
        update()
    }

    private fun update() {
        location.getInfo()?.let { moment.setTimeZone(it.getTimeZone()) }
        val current = location.weather.current
        if (moment.isLive && (current.weather.have || current.error != null)) {
            weather.setContent(current.weather)
            weather.error = current.error
        } else {
            val interval = location.weather.forecast.findInterval(moment.gmt)
            if (interval != null) weather.setContent(interval.getWeather()) else weather.readJson(null)
            weather.error = location.weather.forecast.error ?: current.error
        }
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
        onChange.dispatch(null)
    }

    fun dispose() {
        location.onChange.remove(update)
        location.weather.current.onChange.remove(update)
        location.weather.forecast.onChange.remove(update)
        moment.onChange.remove(update)
    }
}
