package app.sound2

/**
 * Both setters call their hook only when the value changes; isPlay starts as true, so
 * setPlay(true) on a new instance does nothing.
 */
abstract class Playable(private val soundManager: SoundManager) {
  private var isRun = false
  private var isPlay = true

  /**
   * dispose does not change isRun or isPlay.
   */
  fun dispose() {
    doDispose()
  }

  open fun doDispose() {}

  abstract fun doRun(value: Boolean)

  abstract fun doPlay(value: Boolean)

  fun getSoundManager(): SoundManager {
    return soundManager
  }

  fun isPlay(): Boolean {
    return isPlay
  }

  fun setPlay(isPlay: Boolean) {
    if (this.isPlay == isPlay) return
    this.isPlay = isPlay
    doPlay(isPlay)
  }

  fun isRun(): Boolean {
    return isRun
  }

  fun setRun(isRun: Boolean) {
    if (this.isRun == isRun) return
    this.isRun = isRun
    doRun(isRun)
  }
}
