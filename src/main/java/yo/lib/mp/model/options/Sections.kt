package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel

/** Weather sources. */
object WeatherOptions : OptionsNode("weather")

/** The licence the user holds. */
object LicenseOptions : OptionsNode("license")

/** Games in the landscapes. */
object GameOptions : OptionsNode("game")

/** The unit system of the values shown: "metric", "us" or "uk". */
object UnitSystemOptions : OptionsNode("unitSystem") {
    /**
     * Every assignment goes through invalidateOnChange with the old and the new id.
     */
    var systemId: String by kotlin.properties.Delegates.observable("metric") { p, old, new -> invalidateOnChange(p, old, new) }

    override fun doReadJson(json: JsonObject?) {
        // A missing "id", or no section at all, falls back to "metric".
        systemId = JsonUtil.getString(json, "id") ?: "metric"
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtil.put(parent, "id", systemId)
    }
}

/** The egg hunt game: the eggs found so far. */
object EggHuntOptions : OptionsNode("eggHunt") {
    val model = EggHuntModel()

    init {
        // Any change in the model invalidates this node.
        model.onChange.add { invalidate() }
    }

    override fun doReadJson(json: JsonObject?) {
        // The model is restarted before reading, so state from an earlier read does not mix with
        // the new one.
        model.restart()
        model.readJson(json)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        model.writeJson(parent)
    }
}
