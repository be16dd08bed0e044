/*
 * Base for an audio track bound to a SoundManager. It keeps enabled, looping, volume and pan state
 * for subclasses, which supply audibility and react to play changes. The companion builds a
 * streamed track from an asset path through SoundFactory.
 */
package app.sound

import core.Dispatcher
import rs.lib.mp.file.PathUtil
import rs.lib.mp.thread.RsThread

abstract class AudioTrack(@JvmField protected val manager: SoundManager) {
  private var stopped = false

  private var enabled = true
  private var looping = true
  open var volume = 1f
  open var pan = 0.5f

  /** While false the track stays silent. */
  abstract var isAudible: Boolean

  private
  val thread: RsThread = checkNotNull(Dispatcher.thread())

  open fun dispose() {
    stopped = true
  }

  fun getManager(): SoundManager {
    return manager
  }

  abstract fun onPlayChanged(play:Boolean)

  open fun setEnabled(value: Boolean) {
    enabled = value
  }

  open fun setLooping(value: Boolean) {
    looping = value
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
