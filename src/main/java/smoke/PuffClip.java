package smoke;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.TextureMovieClip;
import rs.lib.mp.pixi.TextureRegion;
import timer.DelayTimer;

/**
 * A looping clip of smoke puffs that leans with the wind: the stronger the wind, the more the
 * column is turned away from upright. It shows at once (start/stop) or fades in and out
 * (startGradually/stopGradually).
 */
public class PuffClip extends DisplayObjectContainer {
    /** Wind, in metres a second, at which the column lies at {@link #MAX_LEAN}. */
    private static final float FULL_LEAN_WIND = 10f;
    /** The widest lean, in radians (about 70 degrees). */
    private static final float MAX_LEAN = 1.2f;
    /** The alpha step of each fade tick. */
    private static final float FADE_STEP = 0.05f;

    private final TextureMovieClip clip;
    private final DelayTimer fadeTimer = new DelayTimer(50);
    private final EventListener<Event> fadeTick = e -> fade();
    private boolean play;
    private float windSpeed;
    private float targetAlpha;

    public PuffClip(TextureRegion[] textures) {
        clip = new TextureMovieClip(textures);
        // Loops: each pass from the last frame starts again at the first.
        clip.getOnEnd().add(e -> {
            clip.gotoAndStop(0);
            clip.play();
        });
        addChild(clip);
        fadeTimer.onTick.add(fadeTick);
    }

    public boolean getPlay() {
        return play;
    }

    public void setPlay(boolean play) {
        this.play = play;
    }

    public float getWindSpeed() {
        return windSpeed;
    }

    /** Takes effect at the next {@link #start}. */
    public void setWindSpeed(float windSpeed) {
        this.windSpeed = windSpeed;
    }

    /** Shows the puff at once, leaning with the current wind. */
    public void start() {
        // A running fade would otherwise keep changing alpha after the instant show.
        fadeTimer.stop();
        applyWind();
        clip.play();
        setAlpha(1f);
    }

    /** Hides the puff at once. */
    public void stop() {
        fadeTimer.stop();
        // Any fade is cancelled first, so the alpha set to 0 here stays 0.
        clip.stop();
        setAlpha(0f);
    }

    /** Starts the puff and fades it in. */
    public void startGradually() {
        // Alpha is not reset, so a fade in starts from whatever alpha the clip has now.
        play = true;
        applyWind();
        clip.play();
        targetAlpha = 1f;
        fadeTimer.start();
    }

    /** Fades the puff out, then stops it. */
    public void stopGradually() {
        // The clip keeps playing until the fade reaches 0.
        play = false;
        targetAlpha = 0f;
        fadeTimer.start();
    }

    private void applyWind() {
        // Wind 5 gives 5 / 10 * 1.2 = 0.6 rad; 10 and above gives the full 1.2, in either
        // direction.
        float lean = Math.min(Math.abs(windSpeed), FULL_LEAN_WIND) / FULL_LEAN_WIND * MAX_LEAN;
        // The wind blows the column to the side it comes from the other way round.
        setRotation(windSpeed < 0 ? -lean : lean);
    }

    private void fade() {
        float alpha = getAlpha();
        // Alpha moves 0.05 a tick without passing the target, so a full fade takes 20 ticks.
        if (alpha < targetAlpha) {
            alpha = Math.min(targetAlpha, alpha + FADE_STEP);
        } else {
            alpha = Math.max(targetAlpha, alpha - FADE_STEP);
        }
        setAlpha(alpha);
        // The min/max clamp lands exactly on the target, so this equality ends the fade.
        if (alpha != targetAlpha) return;
        fadeTimer.stop();
        // Only a fade out stops the clip; a fade in leaves it playing.
        if (alpha == 0f) {
            clip.stop();
        }
    }

    @Override
    protected void doDispose() {
        fadeTimer.stop();
        // The listener is removed so the timer no longer calls fade on a disposed clip.
        fadeTimer.onTick.remove(fadeTick);
        super.doDispose();
    }
}
