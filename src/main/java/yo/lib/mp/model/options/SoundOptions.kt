/*
 * Holds the sound volume, stored as "volume" inside the "sound" section and defaulting to 0.5 when
 * absent. Changing it invalidates the options, except while JSON is being read.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement

import kotlinx.serialization.json.JsonObject

import rs.lib.mp.json.JsonUtil

object SoundOptions : OptionsNode("sound") {
    const val VOLUME = 0.5f

    var volume by kotlin.properties.Delegates.observable(VOLUME) { p, old, new ->
        invalidateOnChange(p, old, new)
    }

    override fun doReadJson(json: JsonObject?) {
        volume = JsonUtil.getFloat(json, "volume", VOLUME)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtil.setFloat(parent, "volume", volume)
    }
}
