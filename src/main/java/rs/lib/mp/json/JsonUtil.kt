package rs.lib.mp.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Reading and writing JSON over kotlinx.serialization. Readers take a possibly null object and
 * give the default, or null, for a missing key or a value of another kind. Writers put into the
 * map that a JsonObject is then made of.
 */
object JsonUtil {
    @JvmStatic
    fun parse(text: String): JsonElement = Json.parseToJsonElement(text)

    @JvmStatic
    fun parseObject(text: String): JsonObject = parse(text).jsonObject

    @JvmStatic
    fun toJsonObject(element: JsonElement): JsonObject = element.jsonObject

    /**
     * A mutable copy that keeps key order. Null gives an empty map.
     */
    @JvmStatic
    fun toMap(json: JsonObject?): MutableMap<String, JsonElement> = LinkedHashMap(json ?: emptyMap())

    /**
     * Null is written as the text null.
     */
    @JvmStatic
    fun stringify(element: JsonElement?): String = (element ?: JsonNull).toString()

    /** The object at a path of keys separated by "/", such as "location/digest". */
    @JvmStatic
    fun findObject(json: JsonObject?, path: String): JsonObject? {
        var node = json
        // Once a key is missing or not an object the node becomes null and stays null. For
        // example, "a/b" is json["a"]["b"].
        for (key in path.split('/')) node = getObject(node, key)
        return node
    }

    @JvmStatic
    fun getObject(json: JsonObject?, key: String): JsonObject? = json?.get(key) as? JsonObject

    @JvmStatic
    fun getArray(json: JsonObject?, key: String): JsonArray? = json?.get(key) as? JsonArray

    @JvmStatic
    fun getString(json: JsonObject?, key: String): String? {
        // An object or an array gives null.
        val value = json?.get(key) as? JsonPrimitive ?: return null
        // A JSON null gives null. Numbers and booleans come back as their text, e.g. 12 as "12".
        return if (value is JsonNull) null else value.content
    }

    @JvmStatic
    fun getBoolean(json: JsonObject?, key: String, default: Boolean): Boolean =
        (json?.get(key) as? JsonPrimitive)?.booleanOrNull ?: default

    @JvmStatic
    fun getInt(json: JsonObject?, key: String, default: Int): Int = (json?.get(key) as? JsonPrimitive)?.intOrNull ?: default

    @JvmStatic
    fun getFloat(json: JsonObject?, key: String, default: Float): Float =
        (json?.get(key) as? JsonPrimitive)?.floatOrNull ?: default

    /** Puts a string, or removes the key for null. */
    @JvmStatic
    fun put(map: MutableMap<String, JsonElement>, key: String, value: String?) {
        // Null removes the key rather than writing a JSON null.
        if (value == null) map.remove(key) else map[key] = JsonPrimitive(value)
    }

    /** Puts a boolean, or removes the key when it equals the default. */
    @JvmStatic
    fun setBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean, default: Boolean) {
        // The default is left out and read back through the reader's default, so the reader must
        // pass the same default.
        if (value == default) map.remove(key) else map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun put(map: MutableMap<String, JsonElement>, key: String, value: Boolean, default: Boolean) = setBoolean(map, key, value, default)

    @JvmStatic
    fun setInt(map: MutableMap<String, JsonElement>, key: String, value: Int) {
        // Always written, zero included.
        map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun setFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) {
        map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun setObject(map: MutableMap<String, JsonElement>, key: String, value: JsonObject) {
        map[key] = value
    }

    @JvmStatic
    fun setElement(map: MutableMap<String, JsonElement>, key: String, value: JsonElement) {
        map[key] = value
    }
}
