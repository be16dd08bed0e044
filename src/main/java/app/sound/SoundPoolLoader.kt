/*
 * Loads named sound files from a directory into the pool's native Android SoundPool, then finishes
 * an inner ManualTask once every load has completed. doStart adds that task and posts to the
 * dispatcher thread. There it registers the load-complete listener, calls load for each existing
 * file and records each returned sample id by name. The listener counts successful completions and
 * fails the task on a non-zero status. On the last completion it detaches itself and marks the
 * task done.
 */
package app.sound

import android.media.SoundPool
import core.Dispatcher
import core.ErrorReporter
import java.io.IOException
import locale.FeatureFlags
import rs.lib.mp.RsError
import rs.lib.mp.file.FileTaskMonitor
import rs.lib.mp.file.RsFile
import rs.lib.mp.pixi.SoundSpriteLoadTask
import rs.lib.mp.task.ManualTask

open class SoundPoolLoader(pool: SoundEffect, dir: RsFile, names: Array<String>) : SoundSpriteLoadTask(pool, dir, names) {
  private var loadedCount = 0
  private val task = ManualTask()


  override fun doStart() {
  FileTaskMonitor.onTaskStart(this)

    // With no names, nothing is added or loaded.
    if (getNames().size == 0) {
      return
    }
    add(task)
    if (!task.isRunning) {
      task.start()
    }
    // The pool makes its native pool on the dispatcher thread, so the loads are posted there after it.
    Dispatcher.thread.post {
    (this.getPool() as PoolSoundManager).native.setOnLoadCompleteListener(loadCompleteListener)
    for (name in this.getNames()) {
      var file = RsFile(getDir().getPath(), name)
      try {
        if (!file.exists()) {
          threadController.post { errorFinish(RsError("error", FeatureFlags.localize("Error"))) }
          // A missing file ends the whole loop, so later names are not loaded.
          return@post
        }
        val soundId = (this.getPool() as PoolSoundManager).native.load(file.getPath(), 1)
        getSoundIds().put(name, soundId)
      }
      catch (e: IOException) {
        task.errorFinish(RsError("error", FeatureFlags.localize("Error")))
        ErrorReporter.setKey("name", name)
        ErrorReporter.report(e)
      }
    }
    }
  }

  fun getLoadedCount(): Int {
    return loadedCount
  }

  fun getTask(): ManualTask {
    return task
  }

  fun setLoadedCount(value: Int) {
    loadedCount = value
  }

  private val loadCompleteListener: SoundPool.OnLoadCompleteListener

  init {
    loadCompleteListener =  object : SoundPool.OnLoadCompleteListener {
      override fun onLoadComplete(soundPool: SoundPool?, sampleId: Int, status: Int) {
        // Completions that arrive after this loader has finished are ignored.
        if (isFinished) {
          return
        }
        if (status != 0) {
          task.errorFinish(RsError("error", FeatureFlags.localize("Error")))
          return
        }
        loadedCount++
        if (loadedCount == names.size) {
          (pool as PoolSoundManager).native.setOnLoadCompleteListener(null)
          task.done()
        }
      }
    }
  }

}
