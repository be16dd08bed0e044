package rs.lib.mp.pixi

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.json.JsonUtil

/**
 * A node of a sprite tree file (JSON): a display object with its name, its type ("image",
 * "movieClip" or a plain container), whether it is "exported" for lookup by name, position, pivot,
 * alpha and rotation, its texture region (or regions, one a frame) and its children.
 */
class DobNode(json: JsonObject) {
    val name: String? = JsonUtil.getString(json, "name")
    val type: String? = JsonUtil.getString(json, "type")
    val exported: String? = JsonUtil.getString(json, "exported")
    /**
     * Numbers are null when absent or not a number, so a caller can tell a missing value from 0.
     */
    val x: Double? = number(json, "x")
    val y: Double? = number(json, "y")
    val pivotX: Double? = number(json, "pivotX")
    val pivotY: Double? = number(json, "pivotY")
    val alpha: Double? = number(json, "alpha")
    val rotation: Double? = number(json, "rotation")
    /**
     * The single region and the region list are read independently; either may be absent.
     */
    val region: RegionNode? = JsonUtil.getObject(json, "region")?.let { RegionNode(it) }
    /**
     * A missing array reads as empty, never null.
     */
    private val regions = JsonUtil.getArray(json, "regions")?.map { RegionNode(it.jsonObject) } ?: emptyList()
    private val children = JsonUtil.getArray(json, "children")?.map { DobNode(it.jsonObject) } ?: emptyList()

    val regionCount: Int get() = regions.size
    val childCount: Int get() = children.size

    fun getRegionAt(i: Int): RegionNode = regions[i]

    fun getChildAt(i: Int): DobNode = children[i]

    /**
     * An object or array gives null; a quoted number such as "1.5" is parsed as well.
     */
    private fun number(json: JsonObject, key: String): Double? = (json[key] as? JsonPrimitive)?.doubleOrNull
}
