/*
 * Holds debugging switches in the singleton node "debug". The getters expose private fields that
 * have no setters, so the values change only in doReadJson. That method takes each key from the
 * node's JSON with a fallback of false, null or 6. doWriteJson puts the values back under the same
 * keys.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

/** Debugging switches. */
object DebugOptions : OptionsNode("debug") {
    private var splashAdsDisabled = false
    private var nanoMonitorVisible = false
    private var panelVisible = false
    private var fpsCounterVisible = false
    private var locationServiceId: String? = null
    private var tomorrowVisible = false
    /**
     * This 6 must match the fallback of 6 in doReadJson, or a fresh object and one read from JSON
     * lacking the key would differ.
     */
    private var minHoursToFillScreen = 6

    fun isSplashAdsDisabled(): Boolean = splashAdsDisabled

    fun isNanoMonitorVisible(): Boolean = nanoMonitorVisible

    fun isPanelVisible(): Boolean = panelVisible

    fun isFpsCounterVisible(): Boolean = fpsCounterVisible

    /** The location service to use, or null for the store's default. */
    fun getLocationServiceId(): String? = locationServiceId

    /** Whether the time bar shows tomorrow as well as today. */
    fun isTomorrowVisible(): Boolean = tomorrowVisible

    /** The fewest hours that the time bar spreads over the screen's width. */
    fun getMinHoursToFillScreen(): Int = minHoursToFillScreen

    override fun doReadJson(json: JsonObject?) {
        splashAdsDisabled = JsonUtil.getBoolean(json, "splashAdsDisabled", false)
        nanoMonitorVisible = JsonUtil.getBoolean(json, "nanoMonitorVisible", false)
        panelVisible = JsonUtil.getBoolean(json, "panelVisible", false)
        fpsCounterVisible = JsonUtil.getBoolean(json, "fpsCounterVisible", false)
        // The id is reassigned on every read, with no fallback to the value it held before.
        locationServiceId = JsonUtil.getString(json, "locationServiceId")
        tomorrowVisible = JsonUtil.getBoolean(json, "tomorrowVisible", false)
        minHoursToFillScreen = JsonUtil.getInt(json, "minHoursToFillScreen", 6)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtil.setBoolean(parent, "splashAdsDisabled", splashAdsDisabled, false)
        JsonUtil.setBoolean(parent, "nanoMonitorVisible", nanoMonitorVisible, false)
        JsonUtil.setBoolean(parent, "panelVisible", panelVisible, false)
        JsonUtil.setBoolean(parent, "fpsCounterVisible", fpsCounterVisible, false)
        JsonUtil.put(parent, "locationServiceId", locationServiceId)
        JsonUtil.setBoolean(parent, "tomorrowVisible", tomorrowVisible, false)
        // Unlike the switches above, the hour count is passed to setInt with no default value.
        JsonUtil.setInt(parent, "minHoursToFillScreen", minHoursToFillScreen)
    }
}
