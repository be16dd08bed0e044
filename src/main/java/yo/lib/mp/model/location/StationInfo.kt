package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

/**
 * A weather station that reports a place's current weather: an airport's, or a personal one
 * ([isPws]). JSON: {"id": "icao:EGTK", "name": ..., "pws": false}.
 */
class StationInfo(@JvmField val id: String, val name: String?, val isPws: Boolean) {
    /** The id without its type, such as "EGTK". */
    @JvmField
    val simpleId: String = id.substringAfter(':')

    companion object {
        @JvmStatic
        fun readJson(json: JsonObject?): StationInfo? {
            // Null when the JSON gives no id; a missing "pws" counts as an airport station.
            val id = JsonUtil.getString(json, "id") ?: return null
            return StationInfo(id, JsonUtil.getString(json, "name"), JsonUtil.getBoolean(json, "pws", false))
        }
    }
}
