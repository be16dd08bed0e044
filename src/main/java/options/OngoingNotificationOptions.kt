/*
 * Holds one flag, whether the ongoing notification is on, kept in this node's JSON as "enabled"
 * with false as the default.
 */
package options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.options.OptionsNode

/** The weather notification that stays in the status bar. */
object OngoingNotificationOptions : OptionsNode("ongoingNotification") {
    private var enabled = false

    /**
     * Lets Java call isEnabled() on the class without going through INSTANCE.
     */
    @JvmStatic
    fun isEnabled(): Boolean = enabled

    override fun doReadJson(json: JsonObject?) {
        enabled = JsonUtil.getBoolean(json, "enabled", false)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtil.setBoolean(parent, "enabled", enabled, false)
    }
}
