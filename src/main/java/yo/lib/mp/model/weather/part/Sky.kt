/*
 * Holds the sky part of one moment's weather, filled by readJson from one JSON object. The cloud
 * value drives overcastTransitionPhase and, in WeatherUtil, the fallback description.
 */
package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.yodata.YoString

/** Clouds ("clear", "partlyCloudy", "mostlyCloudy", "overcast"), precipitation and thunder. */
class Sky {
    @JvmField
    val clouds = YoString()
    @JvmField
    val description = SkyDescription()
    @JvmField
    val precipitation = Precipitation()
    @JvmField
    val thunderstorm = Thunderstorm()

    /** How far the clouds are from clear (0) to overcast (1). */
    val overcastTransitionPhase: Float
        get() = when (clouds.value) {
            "overcast" -> 1f
            "mostlyCloudy" -> 0.75f
            "partlyCloudy" -> 0.4f
            else -> 0f
        }

    /**
     * Each read sets all four parts anew from this object, and thunder defaults to false when its
     * key is absent.
     */
    fun readJson(json: JsonObject?) {
        clouds.value = JsonUtil.getString(json, "clouds")
        description.text = JsonUtil.getString(json, "description")
        precipitation.readJson(JsonUtil.getObject(json, "precipitation"))
        thunderstorm.isPresent = JsonUtil.getBoolean(json, "thunderstorm", false)
    }

    class Thunderstorm {
        var isPresent = false

        fun have(): Boolean = isPresent
    }
}
