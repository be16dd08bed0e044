package app.sound2

import app.math.MathUtil
import app.util.Dispatcher
import rs.lib.mp.event.EventListener

/**
 * Registers for the manager's volumeChanged signal on the main dispatcher and calls onUpdate for
 * every change until it is disposed.
 */
abstract class SoundBase(private val manager: SoundManager) {
  private var volume = 0.5f
  private var pan = 1f
  private var playing = false
  @JvmField
  var index = 0
  private var disposed = false
  private var ready = false
  private var leftVolume  = 0.5f
  private var rightVolume  = 0.5f
  private var streamId = -1
  protected var path: String? = null
  private var enabled = true
  private var volume2 = 1.0f

  private var soundPool: SoundEffect? = null
  private val updateListener: EventListener<Any>

  /**
   * A pooled sound starts out ready because its stream id already exists.
   */
  constructor(manager: SoundManager, soundPool: SoundEffect, streamId: Int) :this(manager) {
    this.streamId = streamId
    this.soundPool = soundPool
    ready = true
  }

  fun dispose() {
    disposed = true
    setEnabled(false)
    // Listener removal is posted to the main dispatcher, the same place where it was added, so the
    // add and the remove run in order.
    Dispatcher.main().post {
      getManager().volumeChanged.remove(updateListener)
    }
    // onStart runs after disposal has set enabled to false, so subclasses see the disabled state.
    onStart()
  }

  fun getManager(): SoundManager {
    return manager
  }

  open fun getVolume2(): Float {
    return volume2
  }

  open fun getVolume(): Float {
    return volume
  }

  fun setPlaying(value: Boolean) {
    // Repeating the same value does not call onPlayChanged again.
    if (playing == value) return
    playing = value
    onPlayChanged(value)
  }

  protected fun isDisposed(): Boolean {
    return disposed
  }


  protected fun setReady(i1: Boolean) {
    ready = i1
  }

  protected fun setStreamId(h: Int) {
    streamId = h
  }

  protected fun setLeftVolume(d: Float) {
    leftVolume = d
  }

  protected fun setRightVolume(e1: Float) {
    rightVolume = e1
  }

  open fun setVolume2(l: Float) {
    volume2 = l
  }


  protected fun getStreamId(): Int {
    return streamId
  }

  protected fun getLeftVolume(): Float {
    return leftVolume
  }

  protected fun getRightVolume(): Float {
    return rightVolume
  }


  open fun getPan(): Float {
    return pan
  }

  protected fun isReady(): Boolean {
    return ready
  }

  protected fun isPlaying(): Boolean {
    return playing
  }

  protected abstract fun onPlayChanged(value: Boolean)


  open fun setVolume(f1: Float) {
    // The equality check compares the raw input, so an out of range value is clamped again on
    // every call; for example 1.5 becomes 1.
    if (volume == f1) return
    volume = MathUtil.min(1f, MathUtil.max(0f, f1))
  }


  open fun setEnabled(value: Boolean) {
    enabled = value
  }

  open fun isEnabled(): Boolean {
    return enabled
  }

  protected abstract fun onUpdate()

  protected abstract fun onStart()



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
