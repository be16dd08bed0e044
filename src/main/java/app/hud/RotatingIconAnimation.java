/*
 * Makes a button's icon wobble briefly at the start of each 3-second cycle, driven by ticker ticks
 * while started. In the first 20% of a cycle (600 ms) the icon swings on a sine wave of up to 15
 * degrees. Every tenth cycle it makes one full turn instead. For the rest of the cycle the
 * rotation is held at 0. When the button is added to the stage, the pivot moves to its centre so
 * the rotation turns about the middle.
 */
package app.hud;

import app.time.Ticker;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.Button;
import rs.lib.mp.pixi.FloatRect;

public class RotatingIconAnimation {
    private Ticker ticker;
    private Button icon;
    private long elapsedMillis = 0L;
    private FloatRect bounds = null;
    private EventListener onAddedListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            // Removes itself so pivot setup happens only once per start().
            icon.getOnAddedToStage().remove(this);
            icon.validate();
            icon.setPivotX(icon.getWidth() / 2.0F);
            icon.setPivotY(icon.getHeight() / 2.0F);
        }
    };
    private EventListener tickListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (icon.getStage() != null) {
                elapsedMillis += ticker.deltaMs;
                float animationDuration = 3000.0F;
                float gapPause = 0.2F;
                float bouncePhase = elapsedMillis % (long)animationDuration / animationDuration;
                // Counts completed cycles; this decides which cycle gets the full turn.
                long loopIndex = (long)(elapsedMillis / animationDuration);
                // Wobble at the start of each cycle, a full turn every tenth cycle
                if (bouncePhase <= gapPause) {
                    double angleDegrees;
                    // Full turn when loopIndex ends in 9. At 27300 ms, loopIndex is 9 and the
                    // phase is 0.1, so 0.1 / 0.2 × 360 gives 180 degrees.
                    if (loopIndex % 10 == 9L) {
                        angleDegrees = bouncePhase / gapPause * 1.0F * 360.0F;
                    } else {
                        float a = bouncePhase / gapPause;
                        // a runs from 0 to 1 over the wobble window, so sin(a × 20) makes about
                        // three swings scaled to ±15 degrees.
                        float radians = a * 20.0F;
                        angleDegrees = Math.sin(radians) * 15.0;
                    }

                    float angleRadians = (float)(angleDegrees * Math.PI / 180.0);
                    icon.setRotation(angleRadians);
                } else {
                    // Rotation is reset on every tick outside the wobble window, so the icon rests
                    // upright between wobbles.
                    icon.setRotation(0.0F);
                }

            }
        }
    };

    public RotatingIconAnimation(Ticker ticker, Button icon) {
        this.icon = icon;
        this.ticker = ticker;
    }

    public void start() {
        this.icon.getOnAddedToStage().add(this.onAddedListener);
        this.ticker.onTick.add(this.tickListener);
    }

    public void stop() {
        this.ticker.onTick.remove(this.tickListener);
        this.icon.setRotation(0.0F);
    }
}
