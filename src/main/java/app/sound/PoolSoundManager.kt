/*
 * Plays short sound assets on one SoundPool of up to eight streams, which is created on the
 * dispatcher thread along with a volume-change subscription. play posts to that thread, where
 * loadSound either returns a cached Channel for the path or opens the asset and starts loading it.
 * A new Channel is recorded under both its path and its sample id. The load callback finds the
 * Channel by sample id, clears its loading flag and carries out any play requested while it
 * loaded. Enabling and manager volume changes pause or resume the whole pool, and stop releases it
 * and clears both maps.
 */
package app.sound

import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.util.SparseArray
import core.AppContext
import core.Dispatcher
import core.Logger
import java.io.IOException
import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.PathUtil

class PoolSoundManager(manager: SoundManager, private var streamType: Int) : SoundEffect(manager) {
    lateinit var native: SoundPool
    /**
     * Keyed by the path with the .mp3 suffix added, so "click" and "click.mp3" share one Channel.
     */
    private val soundsByPath = HashMap<String, Channel>()
    /**
     * Keyed by the sample id from native.load, which is the id the load callback receives.
     */
    private val soundsById = SparseArray<Channel>()
    override var isEnabled = true
        set(enabled) {
            thread.checkThread()
            if (field == enabled) return

            field = enabled
            // The change is applied on the dispatcher thread, where the pool lives. Disabling
            // pauses every stream, and enabling resumes them if the manager volume is above 0.
            Dispatcher.thread.post {
                setAutoPlay(isEnabled)
                applyAutoPlay()
            }
        }
    /**
     * Combined with the manager volume in applyAutoPlay; both must allow playback for the pool to
     * resume.
     */
    private var autoPlay = true
    private val loadListener = SoundPool.OnLoadCompleteListener { _, sampleId, status ->
        this.onLoadComplete(
            sampleId,
            status
        )
    }
    private val updateListener: UpdateListener

    constructor(manager: SoundManager) : this(manager, AudioManager.STREAM_MUSIC)

    init {
        updateListener = UpdateListener()
        Dispatcher.thread.post {
            manager.volumeChanged.add(updateListener)
            // Both branches allow eight simultaneous streams on the given stream type; API 21 and
            // later set the type through audio attributes.
            native = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SoundPool.Builder()
                    .setMaxStreams(8)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setLegacyStreamType(streamType)
                            .build()
                    )
                    .build()
            } else SoundPool(8, streamType, 0)

            native.setOnLoadCompleteListener(loadListener)
            // Shared by all instances and decremented in stop.
            poolCount += 1
        }
    }

    private fun onLoadComplete(soundId: Int, status: Int) {
        val sound = soundsById[soundId]
        // A callback for a sample that is no longer mapped, for example after stop cleared the
        // maps, is ignored.
        if (sound == null) {
            Logger.info("sound not found in map, skipped")
            return
        }
        if (status != 0) {
            Logger.info("sound load error, path=${sound.path}")
        }
        sound.streamId = status

        sound.loading = false
        // A play requested during loading is carried out only if the load succeeded; the pending
        // flag is cleared either way.
        if (sound.pendingPlay) {
            if (status == 0) {
                sound.play()
            }
            sound.pendingPlay = false
        }
    }

    private fun loadSound(path: String): Channel {
        Dispatcher.thread.checkThread()

        val fixedPath =
            if (PathUtil.getExtension(path) != null) {
                path
            } else {
                "$path.mp3"
            }

        // Find existing sound
        val existingSound = soundsByPath[fixedPath]
        // A cached Channel is returned even while it is still loading; Channel.play then defers
        // the request.
        if (existingSound != null) return existingSound

        // Find AssetFileDescriptor
        var descriptor: AssetFileDescriptor? = null
        val assetManager = AppContext.instance.context.assets
        val fullPath = manager.getAssetsPath() + "/" + fixedPath
        try {
            descriptor = assetManager.openFd(fullPath)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // Load sound, construct and save it
        val soundId = native.load(descriptor, 1)
        val sound = Channel(soundId)

        // Unlike the map key, the stored path includes the assets prefix; here it is read only by
        // the load error log.
        sound.path = fullPath
        sound.loading = true

        soundsByPath.put(fixedPath, sound)
        soundsById.put(soundId, sound)
        return sound
    }

    private fun applyAutoPlay() {
        Dispatcher.thread.checkThread()
        val play = autoPlay && manager.volume > 0f
        // native is assigned in a posted block, so it may not exist yet when this runs.
        if (::native.isInitialized) {
            if (play) {
                // autoResume and autoPause act on every stream of the pool at once.
                native.autoResume()
            } else {
                native.autoPause()
            }
        }
    }

    fun setAutoPlay(value: Boolean) {
        autoPlay = value
    }

    override fun stop() {
        // This must run on the thread checked by the isEnabled setter. It disables first, which
        // also posts a pause of the pool.
        isEnabled = false
        Dispatcher.thread.post {
            poolCount -= 1
            if (::native.isInitialized) {
                native.setOnLoadCompleteListener(null)
                native.release()
            }
            soundsById.clear()
            soundsByPath.clear()
            manager.volumeChanged.remove(updateListener)
        }
    }

    override fun play(path: String, volume: Float, pan: Float, priority: Int) {
        Dispatcher.thread.post {
            val channel = loadSound(path)
            // Values are clamped, and because Channels are cached per path, each call overwrites
            // what an earlier call for the same path set.
            channel.volume = min(1f, max(0f, volume))
            channel.pan = min(1f, max(-1f, pan))
            channel.priority = priority
            channel.play()
        }
    }

    private inner class Channel(id: Int) {
        var pan = 0.0f
        var volume = 1.0f
        private var loop = 0
        var priority = 0
        var rate = 1.0f
            private set
        var soundId: Int = id
            private set
        var streamId: Int = -1
        var pendingPlay: Boolean = false
        var path: String? = null
        var loading: Boolean = false

        fun play() {
            Dispatcher.thread.checkThread()
            if (isDisabled) return

            // Only the music stream follows the manager volume, and a manager volume of 0 skips it
            // entirely; other stream types play at level 1.
            val sys_volume = if (streamType == AudioManager.STREAM_MUSIC) manager.volume else 1f
            if (sys_volume == 0f) return

            // Played once the sample has finished loading
            if (loading) {
                this.pendingPlay = true
                return
            }

            // There is no doubling here, unlike the pool sound. Pan 0 and volume 1 at level 1 give
            // 0.5 on each side, and pan -1 gives left 1 and right 0.
            val left = Math.max(0f, (1f - pan) / 2f * volume) * sys_volume
            val right = Math.max(0f, (pan + 1f) / 2f * this.volume) * sys_volume
            // Each call starts a new native stream, and its stream id is not kept.
            native.play(soundId, left, right, loop, priority, rate)
        }
    }

    /**
     * Registered on the manager's volumeChanged. The pool pauses when the manager volume reaches 0
     * and resumes when it rises again, unless autoplay is off.
     */
    private inner class UpdateListener : EventListener<Any> {
        override fun onEvent(e: Any?) {
            Dispatcher.thread.checkThread()
            if (isDisabled) return
            applyAutoPlay()
        }
    }

    companion object {
        private var poolCount: Long = 0
    }
}
