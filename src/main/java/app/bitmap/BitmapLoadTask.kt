package app.bitmap

import android.content.Context
import core.Dispatcher
import java.io.FileNotFoundException
import rs.lib.mp.RsError
import rs.lib.mp.task.Task

/**
 * Decodes an image on the dispatcher thread and finishes on the thread it was made on. With a
 * secondary path, that file is decoded when the primary one is missing.
 */
class BitmapLoadTask(private val primaryPath: String, private val secondaryPath: String?, val context: Context) : Task() {
    constructor(path: String, context: Context) : this(path, null, context)

    private var data: BitmapData? = null

    fun bitmapData(): BitmapData? = data

    /** Lets the decoded pixels go, when nobody took them. */
    fun release() {
        data?.release(primaryPath)
        data = null
    }

    override fun doStart() {
        setName(primaryPath)
        Dispatcher.thread.post {
            var result: BitmapData? = null
            var error: RsError? = null
            try {
                result = load(primaryPath)
            } catch (e: FileNotFoundException) {
                if (secondaryPath != null) {
                    try {
                        result = load(secondaryPath)
                    } catch (e2: Exception) {
                        error = RsError("error", "Image load error", "$secondaryPath: $e2")
                    }
                } else {
                    error = RsError("error", "Image not found", primaryPath)
                }
            } catch (e: Exception) {
                error = RsError("error", "Image load error", "$primaryPath: $e")
            }
            // Back on the task's own thread before data is set and the task finishes.
            threadController.post {
                if (isCancelled) {
                    // A cancelled task frees what was decoded, since nothing will take it.
                    result?.release(primaryPath)
                    return@post
                }
                data = result
                if (error != null) errorFinish(error) else done()
            }
        }
    }

    /**
     * Takes the image loaded ahead when there is one, else decodes now.
     */
    private fun load(path: String): BitmapData = BitmapLoader.take(path) ?: BitmapLoader.decode(path, context)
}
