package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil

/** A location's current weather, as loaded last, or the error of the last load. */
class CurrentWeather {
    val onChange = Signal<Any?>()
    @JvmField
    val weather = MomentWeather()
    var error: RsError? = null
        private set

    /** Takes the weather server's answer. */
    fun apply(json: JsonObject) {
        weather.readJson(JsonUtil.getObject(json, "current"))
        weather.source = WeatherRequest.CURRENT
        weather.error = null
        error = null
        onChange.dispatch(null)
    }

    fun applyError(error: RsError) {
        this.error = error
        weather.error = error
        onChange.dispatch(null)
    }
}
