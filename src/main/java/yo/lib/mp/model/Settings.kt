/*
 * Holds settings as JSON elements in memory, loaded from one file, and writes them back after
 * changes. Every setter goes through put, which skips equal values and invalidates saveAction, so
 * several changes in a row lead to one save. save runs on the main thread and keeps at most one
 * JsonWriteTask running; a save asked for during a write only sets a flag, and the finish handler
 * then writes again with the latest map.
 */
package yo.lib.mp.model

import core.Dispatcher
import java.io.File
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.json.JsonWriteTask
import rs.lib.mp.thread.InvalidateAction

/**
 * Key-value settings, kept in a JSON file: [load] reads it, and a change is written out soon
 * after, on the main thread, once for any number of changes.
 */
class Settings(val path: String) {
    private val map = LinkedHashMap<String, JsonElement>()
    private var writeTask: JsonWriteTask? = null
    private var isWritePending = false
    private val saveAction = InvalidateAction(Runnable { save() }, "Settings.save")

    /** Reads the file, if there is one; call before the settings are used. */
    fun load() {
        val file = File(path)
        // Clearing first means a missing file leaves no settings at all rather than the old ones.
        map.clear()
        if (file.exists()) map.putAll(JsonUtil.parseObject(file.readText()))
    }

    /**
     * A non-string primitive comes back as its JSON text, so a stored 5 gives "5"; an object, an
     * array or a missing key gives null.
     */
    fun getString(key: String): String? = (map[key] as? JsonPrimitive)?.let { if (it.isString) it.content else it.toString() }

    /** The string, or "" when there is none. */
    fun readString(key: String): String = getString(key) ?: ""

    fun getBoolean(key: String): Boolean = getBoolean(key, false)

    fun getBoolean(key: String, default: Boolean): Boolean = (map[key] as? JsonPrimitive)?.booleanOrNull ?: default

    fun getInt(key: String, default: Int): Int = (map[key] as? JsonPrimitive)?.intOrNull ?: default

    fun getLong(key: String): Long = getLong(key, 0L)

    fun getLong(key: String, default: Long): Long = (map[key] as? JsonPrimitive)?.longOrNull ?: default

    fun setString(key: String, value: String) = put(key, JsonPrimitive(value))

    fun setBoolean(key: String, value: Boolean) = put(key, JsonPrimitive(value))

    fun setInt(key: String, value: Int) = put(key, JsonPrimitive(value))

    fun setLong(key: String, value: Long) = put(key, JsonPrimitive(value))

    fun remove(key: String) {
        if (map.remove(key) != null) saveAction.invalidate()
    }

    private fun put(key: String, value: JsonElement) {
        // An equal value leaves the file alone, so setting the same value again causes no write.
        if (map[key] == value) return
        map[key] = value
        saveAction.invalidate()
    }

    private fun save() {
        Dispatcher.main().checkThread()
        if (writeTask != null) {
            isWritePending = true
            return
        }
        // A copy is written, so changes made while the task runs do not reach this write; they set
        // isWritePending and go out with the next one.
        val task = JsonWriteTask(path, JsonObject(LinkedHashMap(map)))
        writeTask = task
        task.onFinishSignal.add {
            writeTask = null
            if (isWritePending) {
                isWritePending = false
                save()
            }
        }
        task.start()
    }
}
