package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil

/**
 * A place the app knows: what the location server says of it ([serverInfo]) and the landscape the
 * user chose for it, and the station, if one was chosen. JSON: {"landscape": id, "server": {...},
 * "station": {...}}.
 */
class LocationInfo(id: String?) {
    val onChange = Signal<Any?>()

    var id: String? = id
        private set
    private var server: ServerLocationInfo? = null
    private var landscapeId: String? = null
    private var stationJson: JsonObject? = null
    /** The station the user chose for the place's current weather, or null. */
    private var stationInfo: StationInfo? = null

    /**
     * Throws until readJson has succeeded once.
     */
    val serverInfo: ServerLocationInfo get() = server ?: throw IllegalStateException("LocationInfo not read, id=$id")

    /** Reads the JSON; false when the server part is missing or broken. */
    fun readJson(json: JsonObject): Boolean {
        val serverJson = JsonUtil.getObject(json, "server") ?: return false
        // When the server part is broken, the assignment never happens: the old server info stays
        // and the rest is not read.
        server = try {
            ServerLocationInfo(serverJson)
        } catch (e: IllegalArgumentException) {
            return false
        }
        // The server's id replaces the one given to the constructor, which may be null.
        id = serverInfo.id
        landscapeId = JsonUtil.getString(json, "landscape")
        // The raw station JSON is kept so that writeJson gives it back as read.
        stationJson = JsonUtil.getObject(json, "station")
        stationInfo = StationInfo.readJson(stationJson)
        return true
    }

    fun writeJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtil.put(map, "landscape", landscapeId)
        // Throws when the info was never read.
        map["server"] = serverInfo.writeJson()
        stationJson?.let { map["station"] = it }
        return JsonObject(map)
    }

    fun findLandscapeId(): String? = landscapeId

    fun setLandscapeId(value: String?) {
        // The same value sends no onChange. Nothing is stored until apply.
        if (landscapeId == value) return
        landscapeId = value
        onChange.dispatch(null)
    }

    fun getStationInfo(): StationInfo? = stationInfo

    /** Tells the collection's listeners that the info changed; the location manager's apply saves it. */
    fun apply() {
        LocationInfoCollection.apply()
    }

    /** Whether the local day (its start, local time) is a Saturday or a Sunday. */
    fun isWeekend(localDay: Long): Boolean {
        // Compared with java.util.Calendar's day constants.
        val day = time.TimeUtils.getDayOfWeek(localDay)
        return day == java.util.Calendar.SATURDAY || day == java.util.Calendar.SUNDAY
    }

    fun getTimeZone(): Float = serverInfo.timeZone

    /**
     * Throws before readJson. A missing name falls back to the id, then to "".
     */
    fun formatTitle(): String = serverInfo.name ?: id ?: ""

    /** The place's name. */
    val name: String get() = formatTitle()

    override fun toString(): String = "LocationInfo($id)"

    companion object {
        @JvmStatic
        fun parseJsonString(text: String): LocationInfo {
            val info = LocationInfo(null)
            // A missing or broken server part throws IllegalArgumentException, with the text.
            if (!info.readJson(JsonUtil.parseObject(text))) throw IllegalArgumentException("Broken location JSON: $text")
            return info
        }
    }
}
