package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** The ultraviolet index, a whole number; -1 while not provided. */
class UvIndex {
    @JvmField
    var value = -1

    fun isProvided(): Boolean = value >= 0

    fun readJson(json: JsonElement?) {
        // Anything but a whole number, such as null, an object or 3.5, reads as -1, not provided.
        value = (json as? JsonPrimitive)?.intOrNull ?: -1
    }
}
