/*
 * Moves files with a composite task. It first copies the relative paths from the source to the
 * destination directory. Only when that copy reports true does it add a DeleteFilesRunner that
 * removes the same paths from the source. Each child's finish callback reads its Boolean result,
 * and a false result ends the whole task with an error. The callbacks are assigned in init, so
 * they exist before doInit builds the copy step.
 */
package app.files

import locale.FeatureFlags
import java.io.File
import rs.lib.mp.RsError
import rs.lib.mp.file.FileUtil
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ValueTask

class DeleteFilesTask(val srcDir: File, val dstDir: File, val relativePaths: Array<String>) : CompositeTask() {
  /**
   * Set from the copy step's result; stays false until that step finishes.
   */
  var copyOk = false

  override fun doInit() {

    super.doInit()

    val q = object : ValueTask<Boolean>() {
      override var result = false
      override fun doRun() {
        result = FileUtil.copy(
          srcDir, dstDir, relativePaths
        )
      }
    }

    q.onFinishCallback = myCopyFinishCallback


    add(q)
  }

  private val myCopyFinishCallback: Task.Callback
  private val myErrorCallback: Task.Callback

  init {

    // after copying, the source files are deleted
    myCopyFinishCallback = object : Task.Callback {
      override fun onFinish(event: TaskEvent) {
        val t: ValueTask<*> = event.getTask() as ValueTask<*>
        copyOk = checkNotNull(t.result) as Boolean
        if (!copyOk) {
          errorFinish(RsError("error", FeatureFlags.localize("Error")))
          return
        }
        val q: Task = DeleteFilesRunner(this@DeleteFilesTask)

        q.onFinishCallback = myErrorCallback
        add(q)
      }
    }

    myErrorCallback = object : Task.Callback {
      override fun onFinish(event: TaskEvent) {
        val t: ValueTask<*> = event.getTask() as ValueTask<*>
        val ok = checkNotNull(t.result) as Boolean
        if (!ok) {
          errorFinish(RsError("error", FeatureFlags.localize("Error")))
        }
      }
    }
  }

}
