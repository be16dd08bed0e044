package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.yodata.YoNumber

/** Wind: [speed] and [gusts] in m/s, [direction] in degrees it blows from. */
class Wind {
    @JvmField
    val speed = YoNumber()
    @JvmField
    val gusts = YoNumber()
    @JvmField
    val direction = YoNumber()

    fun readJson(json: JsonObject?) {
        speed.readJson(json?.get("speed"))
        gusts.readJson(json?.get("gusts"))
        direction.readJson(json?.get("direction"))
    }
}
