package app.sound2

import rs.lib.mp.event.Signal

open class SoundManager(private val assetsPath: String) {
  /**
   * volumeChanged is dispatched only when the volume actually changes.
   */
  @JvmField
  var volumeChanged = Signal<Any>(true)

  private var volume = 1f

  fun getAssetsPath(): String {
    return assetsPath
  }

  fun getVolume(): Float {
    return volume
  }

  fun setVolume(value: Float) {
    if (volume == value) return
    volume = value
    volumeChanged.dispatch(null)
  }

  fun reset() {

  }

  companion object
}
