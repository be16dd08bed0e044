/*
 * Keeps the home-screen widgets' infos in memory, keyed by widget id in insertion order, and saves
 * them as one JSON array under a single settings key. load replaces the map with what the settings
 * hold. add and remove change only memory, so apply must follow for a change to be saved and for
 * onChange listeners to hear of it.
 */
package yo.widget

import app.widget.WeatherWidgetInfo
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.YoModel

/** The weather widgets on the home screen, kept in the settings; [apply] saves and tells [onChange]. */
class WidgetStore {
    val onChange = Signal<Any>()
    private val infos = LinkedHashMap<Int, WeatherWidgetInfo>()

    val widgetInfos: Collection<WeatherWidgetInfo> get() = infos.values

    fun load() {
        infos.clear()
        val text = YoModel.settings.getString(KEY) ?: return
        for (item in JsonUtil.parse(text) as JsonArray) {
            val json = item as JsonObject
            // A missing id becomes -1, a missing location becomes "#home" and a missing layout
            // becomes 0.
            val info = WeatherWidgetInfo(JsonUtil.getInt(json, "id", -1), JsonUtil.getString(json, "location") ?: "#home", JsonUtil.getInt(json, "layout", 0))
            // If the saved array repeats an id, only its last entry is kept.
            infos[info.widgetId] = info
        }
    }

    fun get(widgetId: Int): WeatherWidgetInfo? = infos[widgetId]

    fun add(info: WeatherWidgetInfo) {
        infos[info.widgetId] = info
    }

    fun remove(widgetId: Int) {
        infos.remove(widgetId)
    }

    fun apply() {
        val items = infos.values.map { info ->
            val map = LinkedHashMap<String, JsonElement>()
            JsonUtil.setInt(map, "id", info.widgetId)
            JsonUtil.put(map, "location", info.locationId)
            JsonUtil.setInt(map, "layout", info.layoutId)
            JsonObject(map)
        }
        YoModel.settings.setString(KEY, JsonArray(items).toString())
        onChange.dispatch(null)
    }

    private companion object {
        const val KEY = "widgets"
    }
}
