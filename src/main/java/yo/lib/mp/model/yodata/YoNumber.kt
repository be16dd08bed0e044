package yo.lib.mp.model.yodata

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.floatOrNull

/** A weather value: NaN while not provided, with the error text the server gave instead of it. */
open class YoNumber {
    var value = Float.NaN
    @JvmField
    var error: String? = null

    fun isNan(): Boolean = value.isNaN()

    fun isProvided(): Boolean = !value.isNaN()

    /** Reads a number, or an object with "value" and "error"; anything else leaves it NaN. */
    open fun readJson(json: JsonElement?) {
        // Cleared first, so a plain number after an error leaves no stale error.
        error = null
        value = when (json) {
            is JsonPrimitive -> json.floatOrNull ?: Float.NaN
            is JsonObject -> {
                // The error's text is read whatever its JSON type; the value beside it may still
                // be missing, which gives NaN.
                error = (json["error"] as? JsonPrimitive)?.content
                (json["value"] as? JsonPrimitive)?.floatOrNull ?: Float.NaN
            }
            else -> Float.NaN
        }
    }

    fun setNumber(other: YoNumber) {
        value = other.value
        error = other.error
    }

    /** Moves the value the fraction [t] of the way to the other's. */
    fun interpolate(other: YoNumber, t: Float) {
        // With value 10, the other's value 20 and t 0.25, the result is 12.5. A NaN on either side
        // gives NaN.
        value += (other.value - value) * t
    }

    fun clear() {
        value = Float.NaN
        error = null
    }

    /**
     * An error is shown instead of the value whenever there is one.
     */
    override fun toString(): String = if (error != null) "error:$error" else value.toString()
}
