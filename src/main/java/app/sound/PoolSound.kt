/*
 * Plays one sound asset through an Android SoundPool. The pool is either one the instance creates
 * and owns, or the native pool of a PoolSoundManager that it shares. The first play request loads
 * the sample, and the load callback marks the sound ready and starts it. After that, changes to
 * pan, volume, enablement or manager volume push new levels to the one stream it keeps, or pause
 * and resume it.
 */
package app.sound

import android.content.res.AssetFileDescriptor
import android.media.AudioManager
import android.media.SoundPool
import app.util.UrlOpener
import core.AppContext
import core.ErrorReporter
import java.io.IOException
import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.file.PathUtil

class PoolSound : SoundBase {
    private lateinit var nativeSoundPool: SoundPool
    /**
     * Id of the stream started by play. It is -1 until the first play and is kept through pauses,
     * so a resume continues the same stream.
     */
    private var streamId = -1
    /** False while this sound plays on a pool manager's native pool, which outlives it. */
    private var isOwnPool = false
    private val loadListener = SoundPool.OnLoadCompleteListener { soundPool, sampleId, status ->
        this.onLoadComplete(soundPool, sampleId, status)
    }

    override var pan: Float
        get() = super.pan
        set(value) {
            if (super.pan == value) return

            super.pan = value
            updateVolume()
        }

    override val rate: Float
        get() = super.rate

    override var volume: Float
        get() = super.volume
        set(value) {
            if (super.volume == value) return

            // The value is clamped to 0..1, so 1.5 is stored as 1 and -0.2 as 0.
            super.volume = min(1f, max(0f, value))
            updateVolume()
        }

    override var isEnabled: Boolean
        get() = super.isEnabled
        set(value) {
            if (super.isEnabled == value) return

            super.isEnabled = value
            updatePlaying()
        }

    constructor(manager: SoundManager) : super(manager) {
        val path = path
        if (path != null && PathUtil.getExtension(path) == null) {
            this.path = path + ".mp3"
        }
        // No native call happens here because streamId is still -1, so this runs before
        // nativeSoundPool is assigned.
        updateVolume()
    }

    constructor(manager: SoundManager, soundPool: SoundEffect, streamId: Int) : super(manager, soundPool, streamId) {
        val path = path
        if (path != null && PathUtil.getExtension(path) == null) {
            this.path = path + ".mp3"
        }
        updateVolume()
        // The shared pool belongs to the PoolSoundManager, and isOwnPool stays false so onDispose
        // leaves it alone; a SoundEffect of any other type fails this cast.
        nativeSoundPool = (soundPool as PoolSoundManager).native
    }

    constructor(manager: SoundManager, path: String) : this(manager) {
        // This runs after the delegated constructor, so the extension fix there saw the earlier
        // path; here .mp3 is added to the given path when it has no extension.
        super.path = if (PathUtil.getExtension(path) == null) "$path.mp3" else path
        nativeSoundPool = UrlOpener.createPool(4, AudioManager.STREAM_MUSIC, 0)
        isOwnPool = true
    }

    private fun onLoadComplete(soundPool: SoundPool, sampleId: Int, status: Int) {
        if (status != 0) {
            ErrorReporter.setKey("path", path)
            ErrorReporter.report(IllegalStateException("sound load error"))
        }
        // The sound is marked ready even after a failed load, once the error has been reported.
        markReady(true)
        updatePlaying()
    }

    /**
     * Passing false pauses and keeps streamId, so a later true resumes that stream instead of
     * starting another. A new stream starts only when none exists and the sound is audible.
     */
    private fun updatePlayback(play: Boolean) {
        if (!play) {
            if (this.streamId == -1) {
                return
            }
            nativeSoundPool.pause(this.streamId)
        } else if (this.streamId != -1) {
            nativeSoundPool.resume(this.streamId)
        } else if (!isAudible) {
        } else {
            this.streamId = nativeSoundPool.play(soundId, leftVolume, rightVolume, 1, loop, rate)
        }
    }

    private fun updateVolume() {
        // Example: pan 0.5, volume 1 and manager volume 1 give left 0.25 * 2 = 0.5 and right 0.75
        // * 2 = 1.5, while pan 0 gives 1 on each side.
        leftVolume = max(0f, (1.0f - pan) / 2.0f * volume) * 2.0f * manager.volume
        rightVolume = max(0f, (pan + 1.0f) / 2.0f * volume) * 2.0f * manager.volume
        // While the sound is not audible, the levels are only stored and reach the stream on a
        // later call.
        if (!isAudible) {
            return
        }
        if (this.streamId != -1) {
            nativeSoundPool.setVolume(this.streamId, leftVolume, rightVolume)
        }
    }

    private fun updatePlaying() {
        // The stream plays only when it is playing, audible, enabled and the manager volume is
        // above 0; any other combination pauses it.
        updatePlayback(isPlaying && isAudible && isEnabled && manager.volume > 0.0f)
    }

    fun load() {
        var openFd: AssetFileDescriptor?
        val assets = AppContext.instance.context.assets
        try {
            val path = checkNotNull(path)
            openFd = assets.openFd(manager.getAssetsPath() + "/" + path)
        } catch (e: IOException) {
            e.printStackTrace()
            openFd = null
        }
        // The listener is set before load so that the completion callback reaches onLoadComplete.
        nativeSoundPool.setOnLoadCompleteListener(loadListener)
        soundId = nativeSoundPool.load(openFd, 1)
    }

    override fun onDispose() {
        // A shared pool is released by its manager, not here.
        if (!isOwnPool) return
        nativeSoundPool.setOnLoadCompleteListener(null)
        nativeSoundPool.release()
    }

    override fun onPlayChanged(play: Boolean) {
        // The first play with no sample only loads; onLoadComplete then starts playback through
        // updatePlaying.
        if (play && soundId == -1) {
            load()
            return
        }
        updatePlaying()
        updateVolume()
    }

    override fun onUpdate() {
        updatePlaying()
        updateVolume()
    }
}
