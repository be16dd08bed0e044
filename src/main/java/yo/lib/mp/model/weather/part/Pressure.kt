package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.yodata.YoNumber

/** Air pressure in hPa, with its [trend] in hPa per hour (NaN when unknown). */
class Pressure {
    @JvmField
    val value = YoNumber()
    @JvmField
    var trend = Float.NaN
    @JvmField
    var error: String? = null

    fun readJson(json: JsonElement?) {
        value.readJson(json)
        // The pressure's error is the one read with its value.
        error = value.error
        // Only the object form can hold a trend; for a bare number the cast gives null and the NaN
        // default is passed.
        trend = JsonUtil.getFloat(json as? JsonObject, "trend", Float.NaN)
    }
}
