/*
 * Makes a button pulse in size for as long as it is started. When the button is added to the
 * stage, it switches the button images' filtering and moves the pivot to the centre, so scaling
 * grows from the middle. Each ticker tick adds the frame time and maps it onto a 4-second cycle.
 * Within the cycle the button eases up to about 1.2x, holds there, then eases back down. Elapsed
 * time is never reset, so a stop followed by start resumes mid-cycle.
 */
package app.hud;

import app.time.Ticker;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.Button;
import rs.lib.mp.pixi.FloatRect;

public class PulseAnimation {
    private Ticker ticker;
    private Button icon;
    private long elapsedMillis = 0L;
    private FloatRect bounds = null;
    private EventListener onAddedListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            icon.getIconImage().setFiltering(4);
            icon.getBackgroundImage().setFiltering(4);
            // One-shot: it removes itself so the setup runs only on the first stage add after
            // start().
            icon.getOnAddedToStage().remove(this);
            icon.validate();
            // Pivot at the centre; validate() first so the width and height are current.
            icon.setPivotX(icon.getWidth() / 2.0F);
            icon.setPivotY(icon.getHeight() / 2.0F);
        }
    };
    private EventListener tickListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (icon.getStage() != null) {
                if (bounds == null) {
                    // Ticks are skipped until the button has been measured with a nonzero width.
                    if (icon.getWidth() == 0.0F) {
                        return;
                    }

                    bounds = new FloatRect();
                    FloatRect bounds = PulseAnimation.this.bounds;
                    bounds.setX(icon.getX());
                    bounds.setY(icon.getY());
                    bounds.setWidth(icon.getWidth());
                    bounds.setHeight(icon.getHeight());

                }

                elapsedMillis += ticker.deltaMs;
                float duration = 4000.0F;
                float expandDuration = 0.3F;
                float holdDuration = 0.35F;
                float shrinkDuration = 0.7F;
                float amplitude = 0.20000005F;
                float base = 1.0F;
                // Fraction of the 4000 ms cycle; 5000 ms elapsed gives 1000 / 4000 = 0.25.
                float timeNorm = elapsedMillis % (long)duration / duration;
                float pulseNorm;
                // Grow, hold at full size, then shrink back
                if (timeNorm < expandDuration) {
                    // The cosine ease runs from 0 to 1 over the first 30%. At timeNorm 0.15,
                    // cos(1.5π) is 0, so pulseNorm is 0.5 and the scale is 1.1.
                    pulseNorm = (float)(Math.cos((timeNorm / expandDuration + 1.0F) * Math.PI) / 2.0 + 0.5);
                } else if (timeNorm < holdDuration) {
                    pulseNorm = 1.0F;
                } else {
                    float shrinkNorm = (timeNorm - holdDuration) / shrinkDuration;
                    // Shrinks from 0.35 onward over a 0.7 span, which runs past the cycle's end.
                    // At timeNorm 0.7, shrinkNorm is 0.5, giving pulseNorm 0.5.
                    pulseNorm = 1.0F - (float)(Math.cos((shrinkNorm + 1.0F) * Math.PI) / 2.0 + 0.5);
                }

                float scale = amplitude * pulseNorm + base;
                icon.setScaleX(scale);
                icon.setScaleY(scale);
            }
        }
    };

    public PulseAnimation(Ticker ticker, Button icon) {
        this.icon = icon;
        this.ticker = ticker;
    }

    public void start() {
        this.icon.getOnAddedToStage().add(this.onAddedListener);
        this.ticker.onTick.add(this.tickListener);
    }

    public void stop() {
        this.ticker.onTick.remove(this.tickListener);
        // Only removes the tick listener and resets rotation; the last scale set stays on the
        // button.
        this.icon.setRotation(0.0F);
    }
}
