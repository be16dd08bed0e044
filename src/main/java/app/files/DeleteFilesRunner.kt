/*
 * Deletes each relative path under the task's source directory, using FileUtil.deleteDirectory for
 * directories and delete for files, logging each attempt, and yields true only if all succeed.
 */
package app.files

import core.Logger
import rs.lib.mp.file.FileUtil
import rs.lib.mp.file.RsFile
import rs.lib.mp.task.ValueTask

/**
 * deletes directory and file names, provided with FileUtil.copy()
 */

class DeleteFilesRunner(private val task: DeleteFilesTask) : ValueTask<Boolean>() {
  override var result = false

  override fun doRun() {

    var allOk = true
    for (filePath in task.relativePaths) {
      val f = RsFile(task.srcDir.absolutePath, filePath)

      val deleteOk = if (f.isDirectory()) {
        FileUtil.deleteDirectory(f)
      } else  f.delete()

      Logger.log("File deleted: ${f.getPath()}, deleteOk=${deleteOk}")
      // One failure does not stop the loop; later paths are still tried.
      allOk = allOk && deleteOk
    }

    result = allOk
  }


}
