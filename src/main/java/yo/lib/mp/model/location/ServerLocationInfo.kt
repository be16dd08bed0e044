package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

/**
 * What the location server tells of a place: id, name, the path of GeoNames ids from the country
 * down, coordinates, time zone ("+hh:mm"), season map, airport code and digest. A district names
 * its city.
 */
class ServerLocationInfo(private val json: JsonObject) {
    /**
     * A server answer without an id cannot be keyed, so it fails here with
     * IllegalArgumentException.
     */
    val id: String = JsonUtil.getString(json, "id") ?: throw IllegalArgumentException("server/id missing")
    val name: String? = JsonUtil.getString(json, "name")
    val path: String? = JsonUtil.getString(json, "path")
    /**
     * Missing coordinates stay NaN, which Astro turns into a NaN sun elevation, and MomentDay into
     * no sunrise or sunset.
     */
    val latitude: Float = JsonUtil.getFloat(json, "latitude", Float.NaN)
    val longitude: Float = JsonUtil.getFloat(json, "longitude", Float.NaN)
    val seasonMap: String? = JsonUtil.getString(json, "season_map")
    val icao: String? = JsonUtil.getString(json, "icao")
    /**
     * Only discardDigest() clears it.
     */
    var digest: String? = JsonUtil.getString(json, "e_digest")
        private set
    val cityId: String? = JsonUtil.getString(json, "city_id")
    /** The station that the server takes the current weather from. */
    val stationInfo: StationInfo? = StationInfo.readJson(JsonUtil.getObject(json, "station"))

    val isDistrict: Boolean get() = cityId != null

    /** The time zone in hours, from "+hh:mm"; 0 when not given. */
    val timeZone: Float = parseTimeZone(JsonUtil.getString(json, "e_time_zone"))

    /** The weather provider the server uses here for a request ("current" or "forecast"), or null. */
    fun getProviderId(tag: String): String? = JsonUtil.getString(JsonUtil.getObject(json, "providers"), tag)

    /** Forgets the digest, so the next weather load takes the location's info from the server again. */
    fun discardDigest() {
        digest = null
    }

    /**
     * After discardDigest() the saved copy drops "e_digest" too, so the digest stays forgotten
     * after a reload. Otherwise the JSON is written as it was read.
     */
    fun writeJson(): JsonElement = if (digest == null && json.containsKey("e_digest")) JsonObject(json - "e_digest") else json

    /**
     * The sign applies to hours and minutes together. "-03:30" gives -3.5, "+05:45" gives 5.75,
     * and a part that is not a number counts as 0.
     */
    private fun parseTimeZone(text: String?): Float {
        if (text == null) return 0f
        val negative = text.startsWith("-")
        val parts = text.trimStart('+', '-').split(":")
        val hours = (parts.getOrNull(0)?.toIntOrNull() ?: 0) + (parts.getOrNull(1)?.toIntOrNull() ?: 0) / 60f
        return if (negative) -hours else hours
    }
}
