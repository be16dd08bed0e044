/*
 * Streams one media file through its own MediaPlayer. A MediaLoader task sets the data source and
 * prepares the player asynchronously. A play request sets the active flag and starts the loader
 * once, and when loading succeeds, volume and playback are applied. Whether the player runs is
 * recomputed from the active flag, readiness, audibility and the manager volume, and the manager's
 * volume-change event triggers the same recomputation. dispose releases the player, unsubscribes
 * on the dispatcher thread and cancels a loader that is still running.
 */
package app.sound

import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import core.AppContext
import core.Dispatcher
import core.ErrorReporter
import core.Logger
import java.io.IOException
import kotlin.math.max
import kotlin.math.min
import locale.FeatureFlags as Translator
import rs.lib.mp.RsError
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task

class StreamSound : AudioTrack {
    /**
     * Set by onPlayChanged to what the owner asked for, whereas playing holds what was last
     * applied to the player.
     */
    private var active = false
    private var playing = false
    private var audible = true
    override var volume = 1.0f
        set(value) {
            if (field == value) return

            field = min(1f, max(0f, value))
            updateVolume()
        }
    override var pan = 0f
        set(value) {
            if (field == value) return

            field = min(1f, max(-1f, value))
            updateVolume()
        }
    override var isAudible: Boolean
        get() = audible
        set(value) {
            if (audible == value) return
            audible = value
            updatePlayback()
        }
    var isPlaying: Boolean
        get() = playing
        /**
         * Before the player is ready only the flag changes, and updatePlayback keeps it false
         * then, so start is reached only once loading has succeeded. MediaPlayer state errors are
         * reported, not thrown.
         */
        private set(v) {
            if (v == playing) return

            playing = v

            if (!v) {
                if (isReady) {
                    try {
                        player.pause()
                    } catch (e: IllegalStateException) {
                        ErrorReporter.report(e)
                    }
                }
                return
            }

            if (isReady) try {
                player.start()
            } catch (e: IllegalStateException) {
                ErrorReporter.report(e)
            }
        }
    val position: Float
        get() = if (!isReady) {
            0.0f
        } else player.currentPosition * 0.001f
    private val isReady: Boolean
        get() = loader.isFinished && loader.isSuccess
    private var leftVolume = 0.5f
    private var rightVolume = 0.5f
    private val finishListener = FinishListener()
    private val errorListener = MediaPlayer.OnErrorListener { mediaPlayer, what, extra -> onError(mediaPlayer, what, extra) }
    private val player: MediaPlayer
    val loader: MediaLoader
    private val path: String

    /**
     * Registered on the manager's volumeChanged. Each volume change recomputes playback, so a
     * manager volume of 0 pauses the player, and reapplies the left and right levels.
     */
    private inner class FinishListener : EventListener<Any> {
        override fun onEvent(e: Any?) {
            updatePlayback()
            updateVolume()
        }
    }

    class MediaLoader : Task {
        private val path: String
        private val player: MediaPlayer
        private val preparedListener: MediaPlayer.OnPreparedListener

        constructor(path: String, native: MediaPlayer) : super() {
            this.path = path
            player = native
            // The listener detaches itself and then finishes the task, since a prepared player is
            // ready to start.
            preparedListener = MediaPlayer.OnPreparedListener {
                player.setOnPreparedListener(null)
                done()
            }
        }

        override fun doStart() {
            var path = this.path
            // Relative paths without a scheme are read from the assets
            var isAsset = !path.contains("://") && !path.startsWith("/")
            if (!isAsset && path.startsWith("assets://")) {
                path = path.substring("assets://".length)
                isAsset = true
            }

            try {
                if (isAsset) {
                    // Asset paths are opened as given, without the manager's assets directory
                    // prefix; the descriptor's offset and length select the entry inside the
                    // package.
                    val openFd: AssetFileDescriptor = AppContext.instance.context.assets.openFd(path)
                    player.setDataSource(
                        openFd.getFileDescriptor(),
                        openFd.getStartOffset(),
                        openFd.getLength()
                    )
                } else {
                    player.setDataSource(path)
                }
            } catch (illegalArgumentException: IllegalArgumentException) {
                // Each of these data source failures finishes the task with an error, so isReady
                // never becomes true.
                errorFinish(RsError("error", Translator.translate("Error")))
                return
            } catch (illegalStateException: IllegalStateException) {
                errorFinish(RsError("error", Translator.translate("Error")))
                return
            } catch (iOException: IOException) {
                errorFinish(RsError("error", Translator.translate("Error")))
                return
            }

            player.setOnPreparedListener(preparedListener)
            try {
                // Preparation completes in preparedListener; if this call throws, the failure is
                // reported and the listener is removed.
                player.prepareAsync()
            } catch (e: Exception) {
                ErrorReporter.report(e)
                player.setOnPreparedListener(null)
            }
        }
    }

    constructor(manager: SoundManager, path: String) : super(manager) {
        val player: MediaPlayer
        this.path = path
        // Both branches route the player to the music stream; API 21 and later do it through audio
        // attributes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player = MediaPlayer()
            player.setAudioAttributes(
                AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build()
            )
        } else {
            player = MediaPlayer()
            player.setAudioStreamType(AudioManager.STREAM_MUSIC)
        }
        this.player = player
        player.setOnErrorListener(errorListener)
        loader = MediaLoader(path, this.player)
        // This only computes the levels; they reach the player after the loader succeeds.
        updateVolume()
        // The finish listener is added on the dispatcher thread, and removed on that same thread
        // in dispose.
        Dispatcher.thread.post { manager.volumeChanged.add(finishListener) }
    }


    private fun onError(mediaPlayer: MediaPlayer, what: Int, extra: Int): Boolean {
        Logger.info("MediaPlayer error, what=$what, extra=$extra")
        // Returning false tells MediaPlayer that the error was not handled, so its completion
        // listener, if one is set, is called next.
        return false
    }

    private fun updateVolume() {
        // Same pan split as the pool sound: (1 - pan) / 2 and (pan + 1) / 2 of volume, doubled and
        // scaled by the manager volume. The default pan 0 gives 1 on each side at full volume.
        leftVolume = max(0f, (1.0f - pan) / 2.0f * volume) * 2.0f * manager.volume
        rightVolume = max(0f, (pan + 1.0f) / 2.0f * volume) * 2.0f * manager.volume
        // Before preparation the levels are only kept, and the loader's finish handler applies
        // them.
        if (!isReady) {
            return
        }
        try {
            player.setVolume(leftVolume, rightVolume)
        } catch (e: IllegalStateException) {
            Logger.error(e)
        }
    }

    private fun updatePlayback() {
        // Example: active and ready with the manager volume at 0 still yields false, which pauses
        // the player.
        isPlaying = active && isReady && isAudible && manager.volume > 0.0f
    }

    fun load() {
        // The loader starts at most once; later calls, whether it is running or finished, do
        // nothing.
        if (loader.isRunning || loader.isFinished) return

        loader.onFinishSignal.add {
            // On failure the handler does nothing, so the sound stays silent.
            if (loader.isSuccess) {
                updateVolume()
                updatePlayback()
            }
        }
        loader.start()
    }

    override fun dispose() {
        player.setOnErrorListener(null)
        player.release()
        Dispatcher.thread.post { manager.volumeChanged.remove(finishListener) }
        // The loader is cancelled only while it runs; a finished one is left as it is.
        if (loader.isRunning) {
            loader.cancel()
        }
    }

    override fun onPlayChanged(play: Boolean) {
        // A repeated request with the same value is ignored.
        if (active == play) {
            return
        }
        if (!play) {
            active = false
            updatePlayback()
            return
        }
        // Loading starts on the first play. Until it succeeds, updatePlayback keeps the player
        // paused, and the loader's finish handler then starts it.
        load()
        active = true
        updatePlayback()
    }

    override fun setLooping(looping: Boolean) {
        player.setLooping(looping)
    }
}
