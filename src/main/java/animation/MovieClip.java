/*
 * Shows one of several named texture animations inside a display container and mirrors it to face
 * the other way. The container's own scale and position are the figure's. The inner Animator swaps
 * which clip is the container's child and drives that clip, so select must come before play or
 * seek.
 */
package animation;

import java.util.Map;

import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.TextureMovieClip;

/**
 * An animated figure: named animations (movie clips), one shown at a time, standing at a point of
 * the world and facing left (direction 1, as drawn) or right (direction 2).
 */
public class MovieClip extends DisplayObjectContainer {
    /**
     * Keyed by animation name; select looks names up here and throws for any name not in it.
     */
    private final Map<String, TextureMovieClip> clips;
    private final Animator animator = new Animator();
    private int direction = 1;
    /**
     * The unsigned scale; while facing right, the container's scaleX holds its negative instead.
     */
    private float scale = 1f;

    public MovieClip(Map<String, TextureMovieClip> clips) {
        this.clips = clips;
    }

    public Animator animator() {
        return animator;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
        // Reapplies the stored scale so the sign of scaleX follows the new direction.
        setScale(scale);
    }

    public float getScale() {
        return scale;
    }

    @Override
    public void setScale(float scale) {
        this.scale = scale;
        // Example: scale 0.5 with direction 2 gives scaleX -0.5 and scaleY 0.5.
        setScaleX(direction == 2 ? -scale : scale);
        setScaleY(scale);
    }

    /**
     * World coordinates are the container's own position, with no further offset.
     */
    public float getWorldX() {
        return getX();
    }

    public void setWorldX(float x) {
        setX(x);
    }

    public float getWorldY() {
        return getY();
    }

    public void setWorldY(float y) {
        setY(y);
    }

    /** Chooses, plays and winds the animation that shows. */
    public class Animator {
        private String name;
        private TextureMovieClip clip;

        public String getName() {
            return name;
        }

        public Animator select(String name) {
            TextureMovieClip next = clips.get(name);
            if (next == null) throw new IllegalArgumentException("no animation " + name);
            // The old clip is stopped and detached only when it differs, so selecting the current
            // name again skips the stop and the removal.
            if (clip != null && clip != next) {
                clip.stop();
                removeChild(clip);
            }
            this.name = name;
            clip = next;
            addChild(clip);
            return this;
        }

        /**
         * Needs a select first, since the clip stays null until then; stop and isPlaying do not
         * need one.
         */
        public void play() {
            clip.play();
        }

        public void stop() {
            if (clip != null) clip.stop();
        }

        public boolean isPlaying() {
            return clip != null && clip.isPlaying();
        }

        /**
         * Returns the animator itself, so timeline calls chain on it.
         */
        public Animator timeline() {
            return this;
        }

        /** Shows the frame and stops there. */
        public void seek(int frame) {
            // The frame wraps by the clip's length: frame 25 of a 24-frame clip shows frame 1.
            clip.gotoAndStop(frame % clip.getTotalFrames());
        }
    }
}
