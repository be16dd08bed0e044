/*
 * Holds run and play flags whose setters call doRun or doPlay only when the value changes; dispose
 * delegates to doDispose.
 */
package app.sound

abstract class Playable(val soundManager: SoundManager) {
  var isRun = false
    set(value) {
      if (field == value) return
      field = value
      doRun(value)
    }

  var isPlay = true
    set(value) {
      if (field == value) return
      field = value
      doPlay(value)
    }

  fun dispose() {
    doDispose()
  }

  open fun doDispose() {}

  abstract fun doRun(value: Boolean)

  abstract fun doPlay(value: Boolean)
}
