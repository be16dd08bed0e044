package yo.lib.mp.gl.landscape.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.json.JsonUtil

/**
 * A landscape that ships with the app: the factory that makes it and its manifest, a lenient
 * JSON object with its id, its size in vector units and the level of its horizon.
 */
class LandscapeInfo(private val factory: () -> Landscape, val manifest: String) {
    private val json: JsonObject by lazy { Json { isLenient = true }.parseToJsonElement(manifest).jsonObject }

    val id: String get() = JsonUtil.getString(json, "id") ?: throw IllegalStateException("manifest without id")

    val width: Int get() = number("width")

    val height: Int get() = number("height")

    val horizonLevel: Int get() = number("horizonLevel")

    fun create(): Landscape = factory()

    private fun number(key: String): Int = JsonUtil.getString(json, key)?.toIntOrNull() ?: JsonUtil.getInt(json, key, 0)
}
