package app.sound

import core.Dispatcher
import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.event.EventListener

/**
 * Registers for the manager's volumeChanged signal on the main dispatcher and calls onUpdate for
 * every change until it is disposed.
 */
abstract class SoundBase(@JvmField protected val manager: SoundManager) {
  open var volume = 0.5f
    set(f1) {
      // The equality check compares the raw input, so an out of range value is clamped again on
      // every call; for example 1.5 becomes 1.
      if (field == f1) return
      field = min(1f, max(0f, f1))
    }
  open var pan = 1f
  private var playing = false
  @JvmField
  var index = 0
  private var disposed = false
  private var ready = false
  protected var leftVolume  = 0.5f
  protected var rightVolume  = 0.5f
  protected var soundId = -1
  protected var path: String? = null
  open var isEnabled = true
  /** The playback rate, 1 for normal speed. */
  open val rate = 1f
  /** Passed by PoolSound to SoundPool.play with each start: -1 loops until paused or disposed. */
  @JvmField
  var loop = -1
  /** While false the sound stays silent; a change is applied at once through onUpdate. */
  var isAudible = true
    set(value) {
      if (field == value) return
      field = value
      onUpdate()
    }
  private var volume2 = 1.0f

  private var soundPool: SoundEffect? = null
  private val updateListener: EventListener<Any>

  /**
   * A pooled sound starts out ready because its stream id already exists.
   */
  constructor(manager: SoundManager, soundPool: SoundEffect, streamId: Int) :this(manager) {
    this.soundId = streamId
    this.soundPool = soundPool
    ready = true
  }

  fun dispose() {
    disposed = true
    isEnabled = false
    // Listener removal is posted to the main dispatcher, the same place where it was added, so the
    // add and the remove run in order.
    Dispatcher.main().post {
      getManager().volumeChanged.remove(updateListener)
    }
    // onDispose runs after disposal has set enabled to false, so subclasses see the disabled state.
    onDispose()
  }

  fun getManager(): SoundManager {
    return manager
  }

  open fun getVolume2(): Float {
    return volume2
  }

  /** A sound that does not run keeps silent whatever it is told to play. */
  fun setRun(value: Boolean) {
    isEnabled = value
  }

  fun setPlay(value: Boolean) {
    // Repeating the same value does not call onPlayChanged again.
    if (playing == value) return
    playing = value
    onPlayChanged(value)
  }

  protected fun isDisposed(): Boolean {
    return disposed
  }


  protected fun markReady(value: Boolean) {
    ready = value
  }

  open fun setVolume2(value: Float) {
    volume2 = value
  }


  protected fun isReady(): Boolean {
    return ready
  }

  protected val isPlaying: Boolean get() = playing

  protected abstract fun onPlayChanged(value: Boolean)


  protected abstract fun onUpdate()

  protected abstract fun onDispose()



  init {

    updateListener = object : EventListener<Any> {
      override fun onEvent(event: Any?) {
        // Events that arrive after dispose but before the posted removal runs are ignored.
        if (isDisposed()) return
        onUpdate()
      }
    }
    Dispatcher.main().post {
        getManager().volumeChanged.add(updateListener)
      }
  }

}
