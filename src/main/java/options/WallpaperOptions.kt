/*
 * Keeps the wallpaper settings: statusBar as a child option, and isDarkGlass, which this node
 * itself reads and writes as "darkGlass", false by default.
 */
package options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.options.BooleanOption
import yo.lib.mp.model.options.OptionsNode

/** The live wallpaper: whether the status bar shows over it, and its dark glass. */
object WallpaperOptions : OptionsNode("wallpaper") {
    @JvmField
    val statusBar = BooleanOption("statusBar", true)

    /**
     * The observable delegate calls invalidateOnChange on every assignment, doReadJson's included,
     * even when the value stays the same.
     */
    var isDarkGlass: Boolean by kotlin.properties.Delegates.observable(false) { p, old, new -> invalidateOnChange(p, old, new) }

    init {
        addChild(statusBar)
    }

    override fun doReadJson(json: JsonObject?) {
        isDarkGlass = JsonUtil.getBoolean(json, "darkGlass", false)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtil.setBoolean(parent, "darkGlass", isDarkGlass, false)
    }
}
