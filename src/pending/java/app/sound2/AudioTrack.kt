package app.sound2

import app.util.Dispatcher
import rs.lib.mp.file.PathUtil
import rs.lib.mp.thread.RsThread

abstract class AudioTrack(private val manager: SoundManager) {
  private var stopped = false

  private var enabled = true
  private var looping = true
  private var volume = 1f
  private var pan = 0.5f
  private
  /**
   * Creating an instance throws if Dispatcher.thread() returns null.
   */
  val thread: RsThread = checkNotNull(Dispatcher.thread())

  open fun markReady() {
    stopped = true
  }

  fun getManager(): SoundManager {
    return manager
  }

  abstract fun onPlayChanged(play:Boolean)

  open fun setEnabled(c1: Boolean) {
    enabled = c1
  }

  open fun setVolume(e1: Float) {
    volume = e1
  }

  open fun setLooping(d: Boolean) {
    looping = d
  }

  open fun setPan(f: Float) {
    pan = f
  }

  companion object {
    @JvmStatic
    fun create(manager: SoundManager, relativePath: String): AudioTrack {
      var path = "assets://" + manager.getAssetsPath() + "/" + relativePath
      // no extension given, fall back to mp3
      if (PathUtil.getExtension(path) == null) {
        path += ".mp3"
      }
      return SoundFactory.createStream(manager, path)
    }
  }
}
