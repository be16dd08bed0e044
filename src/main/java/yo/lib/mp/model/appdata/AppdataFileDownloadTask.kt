package yo.lib.mp.model.appdata

import core.AppContext
import core.Dispatcher
import java.io.File
import java.net.URL
import rs.lib.mp.RsError
import rs.lib.mp.file.RsFile
import rs.lib.mp.task.Task
import time.TimeUtils
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.YoServer

/**
 * Brings a file of the app data server (a path under it, "water/foam_0.jpg") into the app's
 * "appdata" folder, downloading it unless the copy there is younger than the maximum age; its use
 * is then marked, to keep it that long.
 */
class AppdataFileDownloadTask(private val path: String, private val maxAgeMs: Long) : Task() {
    private val file = File(AppContext.get().context.filesDir, "appdata/$path")

    fun getResultFile(): RsFile = RsFile(file.path)

    override fun doStart() {
        // The file check and download run on Dispatcher's thread. The outcome is handed back to
        // the task's thread controller.
        Dispatcher.thread.post {
            val error = try {
                // Age is taken from the file's modified time. With a one-day maximum, a copy
                // written 25 hours ago is fetched again.
                if (!file.exists() || TimeUtils.now() - file.lastModified() > maxAgeMs) download()
                null
            } catch (e: Exception) {
                RsError("error", "File download error", "$path: $e")
            }
            threadController.post {
                // The task may have finished or been cancelled meanwhile; then the outcome is
                // dropped.
                if (isFinished) return@post
                if (error != null) {
                    errorFinish(error)
                } else {
                    // Marked on every success, even without a download, so the keep time counts
                    // from each use.
                    YoModel.appdataRepo.markFileUsage(file.path, maxAgeMs)
                    done()
                }
            }
        }
    }

    private fun download() {
        file.parentFile?.mkdirs()
        // Downloads to a ".part" file and renames it, so an interrupted download never leaves a
        // partial file under the real name.
        val temp = File(file.path + ".part")
        URL(YoServer.appdataUrl + path).openStream().use { input -> temp.outputStream().use { input.copyTo(it) } }
        if (!temp.renameTo(file)) throw IllegalStateException("can't write $file")
    }
}
