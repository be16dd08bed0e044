package horses

import animation.MovieClip
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.TextureMovieClip

/**
 * Where horses of a skin live: the animations of the landscape's sprite tree exported as
 * "horse<kind>_<animation>", and the stretch of ground, from minX to maxX, that they walk.
 */
class HorseArea(private val skin: SpriteTree, val minX: Float, val maxX: Float) {
    /** The figure of the horse of the kind (its colour), with each animation of the skin. */
    fun createView(kind: Int): MovieClip {
        val clips = HashMap<String, TextureMovieClip>()
        for (name in ANIMATIONS) {
            // Kind 2 needs, for example, "horse2_graze_left". The cast throws if an export is not
            // a TextureMovieClip.
            clips[name] = skin.requireDisplayObject("horse${kind}_$name") as TextureMovieClip
        }
        return MovieClip(clips)
    }

    companion object {
        /**
         * All of these face left, and the view's direction turns the figure.
         */
        val ANIMATIONS = arrayOf("start_walk_head_down_left", "start_walk_left", "graze_left")
    }
}
