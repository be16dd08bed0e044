package rs.lib.mp.pixi

/**
 * Plays a movie clip through, once or, when looped, over and over; the play listener hears each
 * time it has played through.
 */
class Track(val movieClip: TextureMovieClip) {
    interface PlayListener {
        fun onPlay(player: Track)
    }

    var playListener: PlayListener? = null
    private var looped = false
    private var ready = false

    init {
        // Added once, for the whole life of the track.
        movieClip.onEnd.add { onClipEnd() }
    }

    val name: String? get() = movieClip.name

    /** Whether the clip stands at its first frame, ready to play. */
    fun isReady(): Boolean = ready

    /**
     * Marks ready, so only the first play starts from frame 0. Later plays resume where the clip
     * stopped.
     */
    fun prepare() {
        movieClip.gotoAndStop(0)
        ready = true
    }

    fun rewind() {
        movieClip.gotoAndStop(0)
    }

    fun setLooped(looped: Boolean) {
        this.looped = looped
    }

    fun play(play: Boolean) {
        if (!play) {
            movieClip.stop()
            return
        }
        if (!ready) prepare()
        movieClip.play()
    }

    private fun onClipEnd() {
        if (looped) {
            // gotoAndStop stops the timer, and play then starts it again from frame 0.
            movieClip.gotoAndStop(0)
            movieClip.play()
        }
        // Told at every end, looped or not.
        playListener?.onPlay(this)
    }

    fun dispose() {
        playListener = null
        movieClip.dispose()
    }
}
