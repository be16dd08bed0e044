package yo.lib.mp.model.location

import core.Dispatcher
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.RsError
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

/**
 * Keeps the location manager in the database: its properties as JSON under the key "location",
 * and each location's info in the location table. Each write runs in a transaction on the
 * dispatcher thread; [getWriteTransactionTask] tells of each write as it starts.
 */
class LocationRepository(private val manager: LocationManager) {
    private val writes = WriteTransactions()
    private var isFirstLaunch = false

    fun getWriteTransactionTask(): WriteTransactions = writes

    fun isFirstLaunch(): Boolean = isFirstLaunch

    fun setFirstLaunch(value: Boolean) {
        isFirstLaunch = value
    }

    /** Reads the manager's properties. */
    fun readJson(json: JsonObject) {
        manager.readProperties(
            JsonUtil.getString(json, "home"),
            JsonUtil.getString(json, "selected"),
            JsonUtil.getBoolean(json, "geoLocationEnabled", false),
            JsonUtil.getArray(json, "recent")?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList(),
        )
    }

    /** Writes the manager's properties and the locations it names. */
    fun save() {
        // Insertion-ordered, so the keys are written as home, selected, geoLocationEnabled,
        // recent.
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtil.put(map, "home", manager.fixedHomeId)
        JsonUtil.put(map, "selected", manager.getSelectedId())
        // With default false, a disabled geo-location is left out and reads back as false.
        JsonUtil.setBoolean(map, "geoLocationEnabled", manager.isGeoLocationEnabled(), false)
        map["recent"] = JsonArray(manager.getRecentIds().map { JsonPrimitive(it) })
        // Properties and infos are turned into strings here, on the caller's thread, so the write
        // thread never reads the manager or the collection.
        val properties = JsonObject(map).toString()
        // Only recent places that the collection holds are written; recent ids it does not know
        // are skipped.
        val infos = manager.getRecentIds().mapNotNull { LocationInfoCollection.getOrNull(it) }.map { it.id!! to it.writeJson().toString() }
        writes.launch {
            val db = MpOptionsDatabaseAccess.getDb()
            // One transaction holds the properties and the infos together, so a failure leaves
            // neither half written.
            db.transaction {
                db.jsonMapQueries.put("location", properties)
                for ((id, json) in infos) db.locationQueries.insertOrReplace(id, json)
            }
        }
    }

    /** The database writes, each a task run on the dispatcher thread; [onStartSignal] tells of each one starting. */
    class WriteTransactions {
        @JvmField
        val onStartSignal = Signal<TaskEvent>()

        /**
         * The write runs on the dispatcher thread; the task finishes back on its own thread.
         */
        fun launch(write: () -> Unit) {
            val task = object : Task() {
                override fun doStart() {
                    Dispatcher.thread.post {
                        val error = try {
                            write()
                            null
                        } catch (e: Exception) {
                            // A failing write becomes the task's error; the exception is not
                            // rethrown.
                            RsError("error", "Location write error", e.toString())
                        }
                        // done or errorFinish is posted back to the task's thread, never called
                        // from the dispatcher thread.
                        threadController.post { if (error != null) errorFinish(error) else done() }
                    }
                }
            }
            task.setName("LocationRepository.write")
            // START is dispatched before start(), so listeners can follow the task from its
            // beginning.
            onStartSignal.dispatch(TaskEvent(TaskEvent.START, task))
            task.start()
        }
    }
}
