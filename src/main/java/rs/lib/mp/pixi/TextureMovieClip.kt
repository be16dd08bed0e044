package rs.lib.mp.pixi

import rs.lib.mp.event.Signal
import timer.DelayTimer

/**
 * A bitmap that shows its frames one after another, [frameDelay] ms each, on the thread it was
 * made on. [onEnd] is dispatched when the last frame has had its time; the clip stops there.
 */
open class TextureMovieClip(val frames: Array<TextureRegion>) : TextureBitmap(frames[0]) {
    /**
     * 42 ms gives about 24 frames a second.
     */
    var frameDelay = 42L
    var currentFrame = 0
        private set
    val totalFrames: Int get() = frames.size
    val onEnd = Signal<Any?>()
    private var timer: DelayTimer? = null

    val isPlaying: Boolean get() = timer?.isRunning == true

    /** Another clip of the same frames. */
    fun copy(): TextureMovieClip = TextureMovieClip(frames)

    fun createSprite(): TextureMovieClip = copy()

    fun play() {
        // One timer serves the clip's whole life, and a later play reuses it.
        val t = timer ?: DelayTimer(frameDelay).also {
            it.onTick.add { nextFrame() }
            timer = it
        }
        // Set on every play, so a frameDelay changed since the last play takes effect.
        t.delay = frameDelay
        t.start()
    }

    fun stop() {
        timer?.stop()
    }

    fun gotoAndStop(frame: Int) {
        stop()
        showFrame(frame)
    }

    private fun nextFrame() {
        // Stops at the last frame rather than wrapping. Looping is left to onEnd's listeners, as
        // Track does.
        if (currentFrame < frames.size - 1) {
            showFrame(currentFrame + 1)
            return
        }
        stop()
        onEnd.dispatch(null)
    }

    private fun showFrame(frame: Int) {
        currentFrame = frame
        subTextureOrNull = frames[frame]
    }

    override fun doDispose() {
        timer?.dispose()
        onEnd.removeAll()
        super.doDispose()
    }
}
