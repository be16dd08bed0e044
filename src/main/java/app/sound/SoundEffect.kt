/*
 * Base sound-effect player bound to a SoundManager. It keeps enabled and stopped flags and
 * captures the dispatcher thread at construction. Here play does nothing, and subclasses override
 * it.
 */
package app.sound

import core.Dispatcher
import rs.lib.mp.thread.RsThread

open class SoundEffect(@JvmField protected val manager: SoundManager) {
  private var stopped = false
  open var isEnabled = true

  /** True while the effect is not enabled: it then plays nothing. */
  protected val isDisabled: Boolean get() = !isEnabled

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

  open fun play(path: String, volume: Float, pan: Float, priority:Int = 0) {
  }
}
