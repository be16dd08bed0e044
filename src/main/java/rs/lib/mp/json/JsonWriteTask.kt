package rs.lib.mp.json

import core.Dispatcher
import java.io.File
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.task.Task

/**
 * Writes a JSON object to a file on the dispatcher thread, through a temporary file so a reader
 * never sees half of it, and finishes on the thread it was made on.
 */
open class JsonWriteTask(val path: String, private val json: JsonObject) : Task() {
    override fun doStart() {
        // The text is made on the task's thread when the task starts.
        val text = JsonUtil.stringify(json)
        Dispatcher.thread.post {
            val error = try {
                val file = File(path)
                // Creates the parent folders for a path that is new. A failure here shows up at
                // the write.
                file.absoluteFile.parentFile?.mkdirs()
                val temp = File("$path.tmp")
                temp.writeText(text)
                // The rename swaps the whole file in at once. If it fails, the task ends in error.
                if (!temp.renameTo(file)) throw java.io.IOException("can't rename $temp")
                null
            } catch (e: Exception) {
                RsError("error", "JSON write error", "$path: $e")
            }
            threadController.post {
                // Finishes on the task's own thread.
                if (error != null) errorFinish(error) else done()
            }
        }
    }
}
