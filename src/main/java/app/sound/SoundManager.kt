/*
 * Holds the assets root and a master volume. Setting a different volume dispatches volumeChanged
 * with null, and dispose removes every listener.
 */
package app.sound

import rs.lib.mp.event.Signal

open class SoundManager(private val assetsPath: String) {
  @JvmField
  var volumeChanged = Signal<Any>(true)

  var volume = 1f
    set(value) {
      if (field == value) return
      field = value
      volumeChanged.dispatch(null)
    }

  fun getAssetsPath(): String {
    return assetsPath
  }

  fun reset() {

  }

  /** Lets the volume listeners go. */
  fun dispose() {
    volumeChanged.removeAll()
  }

  companion object
}
