package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import yo.lib.mp.model.yodata.YoNumber

/** Wind: [speed] and [gusts] in m/s, [direction] in degrees it blows from; [error] for the speed. */
class Wind {
    @JvmField
    val speed = Speed()
    @JvmField
    val gusts = YoNumber()
    @JvmField
    val direction = Direction()
    @JvmField
    var error: String? = null

    /**
     * Each part reads its own key; a missing object hands null to each, which leaves them NaN.
     */
    fun readJson(json: JsonObject?) {
        speed.readJson(json?.get("speed"))
        gusts.readJson(json?.get("gusts"))
        direction.readJson(json?.get("direction"))
        // The wind's error is its speed's error; gusts and direction errors stay on those parts.
        error = speed.error
    }

    /** The speed; [calm] when it is 0. */
    class Speed : YoNumber() {
        @JvmField
        var calm = false

        override fun readJson(json: JsonElement?) {
            super.readJson(json)
            // Calm only for exactly 0; a missing speed (NaN) is not calm.
            calm = value == 0f
        }
    }

    /** The direction; [variable] when the server gives "variable" instead of degrees. */
    class Direction : YoNumber() {
        @JvmField
        var variable = false

        override fun readJson(json: JsonElement?) {
            super.readJson(json)
            // "variable" is not a number, so the value stays NaN and this flag tells why.
            variable = (json as? JsonPrimitive)?.content == "variable"
        }
    }
}
