package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.json.JsonWriteTask
import rs.lib.mp.task.TaskEvent
import time.TimeUtils

/**
 * The weather loaded last, by location and request type, with the GMT it was loaded at; kept in
 * a JSON file by [save] and read back by [readJson].
 */
class WeatherCache {
    /** Dispatched with each save task as it starts. */
    @JvmField
    val onSaveTaskLaunch = Signal<TaskEvent>()

    /**
     * loadGmt is the local time when put ran, not a time from the server.
     */
    private class Entry(val json: JsonObject, val loadGmt: Long)

    /**
     * Insertion order is kept, so the file lists the entries in that order.
     */
    private val entries = LinkedHashMap<String, Entry>()

    fun put(locationId: String, requestType: String, json: JsonObject) {
        // Putting again replaces the entry and restarts its age.
        entries[key(locationId, requestType)] = Entry(json, TimeUtils.now())
    }

    fun get(locationId: String, requestType: String): JsonObject? = entries[key(locationId, requestType)]?.json

    /** The age in ms of the cached weather, or -1 when there is none. */
    fun getAge(locationId: String, requestType: String): Long =
        entries[key(locationId, requestType)]?.let { TimeUtils.now() - it.loadGmt } ?: -1L

    fun readJson(json: JsonObject?) {
        // Reading replaces every entry. A null json leaves the cache empty.
        entries.clear()
        json ?: return
        for ((key, value) in json) {
            // Entries that are not objects, or that lack a "json" object, are dropped.
            val entry = value as? JsonObject ?: continue
            val weather = JsonUtil.getObject(entry, "json") ?: continue
            entries[key] = Entry(weather, TimeUtils.parseTime(JsonUtil.getString(entry, "loadTime")))
        }
    }

    fun save(path: String) {
        val map = LinkedHashMap<String, JsonElement>()
        for ((key, entry) in entries) {
            val item = LinkedHashMap<String, JsonElement>()
            item["json"] = entry.json
            // Written with formatTime so that readJson can parse it back with parseTime.
            JsonUtil.put(item, "loadTime", TimeUtils.formatTime(entry.loadGmt))
            map[key] = JsonObject(item)
        }
        val task = JsonWriteTask(path, JsonObject(map))
        // The launch is announced before the start, so listeners can attach to the task first.
        onSaveTaskLaunch.dispatch(TaskEvent(TaskEvent.LAUNCH, task))
        task.start()
    }

    /**
     * A key looks like "42/current", so one location has one entry per request type.
     */
    private fun key(locationId: String, requestType: String) = "$locationId/$requestType"
}
