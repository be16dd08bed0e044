package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

/**
 * What falls from the sky: [mode] "rain", "snow", "hail" or "no", its [intensity] ("light",
 * "regular", "heavy") and the [probability] (0..1) that it falls, NaN when unknown.
 */
class Precipitation {
    @JvmField
    var mode: String? = null
    @JvmField
    var intensity: String? = null
    @JvmField
    var probability = Float.NaN
    /** Why there is no precipitation data, e.g. "notProvided"; null when there is. */
    @JvmField
    var error: String? = null

    /**
     * An error or the mode "no" means no precipitation, even when a mode was read.
     */
    fun have(): Boolean = error == null && mode != null && mode != "no"

    val isRain: Boolean get() = mode == "rain"

    val isSnow: Boolean get() = mode == "snow"

    fun isHail(): Boolean = mode == "hail"

    /** How dense the fall is, 0 for none to 1 for heavy. */
    fun resolveDensity(): Float = if (!have()) 0f else when (intensity) {
        "light" -> 0.3f
        "heavy" -> 1f
        else -> 0.6f
    }

    /**
     * Every field is assigned on each read, so nothing from an earlier read is kept; probability
     * falls back to NaN.
     */
    fun readJson(json: JsonObject?) {
        mode = JsonUtil.getString(json, "mode")
        intensity = JsonUtil.getString(json, "intensity")
        probability = JsonUtil.getFloat(json, "probability", Float.NaN)
        error = JsonUtil.getString(json, "error")
    }
}
