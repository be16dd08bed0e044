package yo.lib.mp.gl.landscape.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.landscape.WaterConfig

/**
 * A landscape that ships with the app: the factory that makes it and its manifest, a lenient
 * JSON object with its id, its size in vector units, the level of its horizon and its water.
 */
class LandscapeInfo(private val backFactory: () -> Landscape, manifest: String) {
    /**
     * Lenient parsing accepts unquoted keys and values. Text that is not a JSON object throws
     * here.
     */
    val manifest = Manifest(Json { isLenient = true }.parseToJsonElement(manifest).jsonObject)

    val id: String get() = manifest.id

    val width: Int get() = manifest.width

    val height: Int get() = manifest.height

    /** The water of the view, as the manifest gives it; null for none. */
    val water: WaterConfig? get() = manifest.water

    /** A view of the landscape at night (a photo taken then); native landscapes are one view for all hours. */
    val isNight: Boolean get() = manifest.isNight

    fun create(): Landscape = backFactory()

    class Manifest(val json: JsonObject) {
        // A manifest without an id cannot be used, so it fails at once.
        val id: String = JsonUtil.getString(json, "id") ?: throw IllegalStateException("manifest without id")
        // The name falls back to the id.
        val name: String = JsonUtil.getString(json, "name") ?: id
        val width: Int = number(json, "width").toInt()
        val height: Int = number(json, "height").toInt()
        val horizonLevel: Float = number(json, "horizonLevel")
        val isNight: Boolean = JsonUtil.getBoolean(json, "night", false)
        val water: WaterConfig? = WaterConfig.parse(JsonUtil.getObject(json, "water"))

        // A missing or unparsable number gives 0.
        private fun number(json: JsonObject, key: String): Float = JsonUtil.getString(json, key)?.toFloatOrNull() ?: 0f
    }
}
