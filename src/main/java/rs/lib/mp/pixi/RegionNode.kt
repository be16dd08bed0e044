package rs.lib.mp.pixi

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

/** A rectangle of a sprite tree's texture, in pixels. */
class RegionNode(json: JsonObject) {
    /**
     * A missing field reads as 0, so a missing region has zero size.
     */
    val x: Int = JsonUtil.getInt(json, "x", 0)
    val y: Int = JsonUtil.getInt(json, "y", 0)
    val width: Int = JsonUtil.getInt(json, "width", 0)
    val height: Int = JsonUtil.getInt(json, "height", 0)
}
