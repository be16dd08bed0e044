/*
 * Runs a Track as a Script. The script finishes after a set number of plays, or the track loops
 * forever when the count is -1. doStart rewinds or prepares the track and installs the listener.
 * Each onPlay from the track goes first to playListener and then counts down, finishing the script
 * at zero.
 */
package rs.lib.mp.gl.display

import rs.lib.mp.pixi.Track
import rs.lib.mp.script.Script
import core.Logger

class TrackScript(private val track: Track) : Script() {
  /**
   * The default of 1 means one play finishes the script; -1 means endless.
   */
  private var repeatCounter: Int = 1

  var playListener: Track.PlayListener? = null
  private val trackListener = object : Track.PlayListener {
    override fun onPlay(player: Track) {
      playListener?.onPlay(player)
      if (!isRunning) return
      if (repeatCounter == -1) {
        // In endless mode the track is restarted with the script's play state and no count is
        // taken.
        player.play(this@TrackScript.isPlay())
        return
      }
      repeatCounter--
      if (repeatCounter == 0) {
        finish()
      }
    }
  }

  fun setRepeatCount(n: Int) {
    // A count of zero is logged and ignored, so the previous count stays.
    if (n == 0) {
      Logger.info("TrackScript.repeatCount(), unexpected repeatCount, n=$n")
      return
    }
    repeatCounter = n
  }

  override fun doCancel() {
    this.track.play(false)
    this.track.playListener = null
  }

  override fun doFinish() {
    this.track.play(false)
    this.track.playListener = null
  }

  override fun doPlay(play: Boolean) {
    if (!isRunning) return
    track.play(play)
  }

  override fun doStart() {
    if (track.isReady()) {
      track.rewind()
    } else {
      track.prepare()
    }
    track.playListener = this.trackListener
    if (repeatCounter == -1) {
      this.track.setLooped(true)
    }
    this.track.play(this.isPlay())
  }
}
