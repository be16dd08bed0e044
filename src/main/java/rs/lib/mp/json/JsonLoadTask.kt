package rs.lib.mp.json

import core.Dispatcher
import java.io.File
import java.io.FileNotFoundException
import java.net.URL
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task

/**
 * Reads a JSON object from a file path or an http(s) URL on the dispatcher thread, and finishes on
 * the thread it was made on. [onWorkerJsonLoadFinish] is dispatched on the dispatcher thread with
 * the object read, before the task finishes. A missing file is an error unless [setNoFileOk].
 */
class JsonLoadTask(val path: String) : Task() {
    /** Dispatched on the dispatcher thread with the object read, or null for a missing file. */
    val onWorkerJsonLoadFinish = Signal<JsonObject>(true)

    /** The object read, or null. */
    var json: JsonObject? = null
        /**
         * Written only on the task's own thread.
         */
        private set

    /** The object read, or an empty one. */
    val mpJson: JsonObject
        get() = json ?: JsonObject(emptyMap())

    private var noFileOk = false

    fun setNoFileOk(value: Boolean) {
        noFileOk = value
    }

    override fun doStart() {
        Dispatcher.thread.post {
            var error: RsError? = null
            var result: JsonObject? = null
            try {
                // A file whose root is not an object ends up in the generic catch as a load error.
                result = JsonUtil.parseObject(readText())
            } catch (e: FileNotFoundException) {
                // With noFileOk set, a missing file is no error: json stays null and the task
                // finishes done.
                if (!noFileOk) error = RsError("error", "File not found", path)
            } catch (e: Exception) {
                error = RsError("error", "JSON load error", "$path: $e")
            }
            // Listeners run on the dispatcher thread before the finish is posted, so their work
            // completes before done.
            if (error == null) onWorkerJsonLoadFinish.dispatch(result)
            threadController.post {
                // Set before finishing, so finish listeners see the result.
                json = result
                if (error != null) errorFinish(error) else done()
            }
        }
    }

    private fun readText(): String =
        if (path.startsWith("http://") || path.startsWith("https://")) URL(path).readText() else File(path).readText()
}
