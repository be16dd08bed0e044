package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil
import time.TimeUtils

/** A location's current weather, as loaded last, or the error of the last load. */
class CurrentWeather {
    val onChange = Signal<Any?>()
    @JvmField
    val weather = MomentWeather()
    var error: RsError? = null
        private set
    /** When the weather shown was downloaded (GMT ms), or TimeUtils.UNSET before any. */
    var downloadGmt = TimeUtils.UNSET
    /**
     * LocationWeather sets this. While it is null, loadWeather does nothing.
     */
    internal var loader: ((manual: Boolean, refresh: Boolean, background: Boolean) -> Unit)? = null

    /**
     * Loads the current weather of the location: a [manual] load is the user's; a [refresh] one
     * goes to the server even while the cache is fresh; a failed [background] load keeps the
     * weather shown.
     */
    @JvmOverloads
    fun loadWeather(manual: Boolean, refresh: Boolean = false, background: Boolean = false) {
        loader?.invoke(manual, refresh, background)
    }

    /** Takes the weather server's answer. */
    fun apply(json: JsonObject) {
        // A missing "current" object reads as no weather, and have becomes false.
        weather.readJson(JsonUtil.getObject(json, "current"))
        weather.source = WeatherRequest.CURRENT
        weather.error = null
        // Success clears both errors before listeners are told.
        error = null
        onChange.dispatch(null)
    }

    fun applyError(error: RsError) {
        this.error = error
        // The weather keeps its earlier values, and only the error is set on it.
        weather.error = error
        onChange.dispatch(null)
    }
}
