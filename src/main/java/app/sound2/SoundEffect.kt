package app.sound2

import core.Dispatcher
import rs.lib.mp.thread.RsThread

open class SoundEffect(private val manager: SoundManager) {
  private var stopped = false
  private var enabled = true
  /**
   * Creating an instance throws if no dispatcher thread is available.
   */
  protected val thread: RsThread = checkNotNull(Dispatcher.thread())

  fun getManager(): SoundManager {
    return manager
  }

  open fun stop() {
    stopped = true
  }

  protected fun isStopped(): Boolean {
    return stopped
  }

  open fun setEnabled(c: Boolean) {
    enabled = c
  }

  /**
   * The base implementation does nothing, so subclasses must override it to make any sound.
   */
  open fun startSound(path: String, volume: Float, pan: Float, priority:Int = 0) {
  }
}
