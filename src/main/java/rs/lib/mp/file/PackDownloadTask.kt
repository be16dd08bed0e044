/*
 * Makes sure a server zip is unpacked into a versioned folder under the app's files directory;
 * doStart works on the dispatcher thread and finishes back on the task's thread controller with
 * done or an RsError.
 */
package rs.lib.mp.file

import core.AppContext
import core.Dispatcher
import java.io.File
import java.net.URL
import java.util.zip.ZipInputStream
import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import yo.lib.mp.model.server.YoServer

/**
 * Brings a pack of files (a zip, "<name>_<version>.zip" in the server's folder) into the app's
 * folder "<localDir>/<name>_<version>", downloading and unpacking it unless it is there already.
 */
class PackDownloadTask(private val name: String, private val version: Int, private val serverDirUrl: String, private val localDir: String) : Task() {
    private val dir = File(AppContext.get().context.filesDir, "$localDir/${name}_$version")

    fun getDir(): RsFile = RsFile(dir.path)

    fun getResult(): RsFile = getDir()

    override fun doStart() {
        Dispatcher.thread.post {
            val error = try {
                // The marker is created only after every entry is extracted, so a folder left by
                // an interrupted unpack lacks it and is fetched again.
                if (!File(dir, COMPLETE).exists()) download()
                null
            } catch (e: Exception) {
                RsError("error", "Pack download error", "$name: $e")
            }
            threadController.post {
                // The task may have finished meanwhile, so a second finish is avoided.
                if (isFinished) return@post
                if (error != null) errorFinish(error) else done()
            }
        }
    }

    private fun download() {
        dir.deleteRecursively()
        dir.mkdirs()
        val url = YoServer.resolveAppdataUrl("$serverDirUrl/${name}_$version.zip")
        ZipInputStream(URL(url).openStream()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val file = File(dir, entry.name)
                // Entries whose resolved path does not start with the pack folder's path, such as
                // names climbing out with "..", are skipped.
                if (!file.canonicalPath.startsWith(dir.canonicalPath)) continue
                if (entry.isDirectory) file.mkdirs() else file.outputStream().use { zip.copyTo(it) }
            }
        }
        File(dir, COMPLETE).createNewFile()
    }

    companion object {
        private const val COMPLETE = ".complete"
    }
}
