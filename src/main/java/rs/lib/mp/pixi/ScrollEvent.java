package rs.lib.mp.pixi;

import rs.lib.mp.event.Event;

/** A scroll gesture on the stage, by a distance in stage pixels. */
public class ScrollEvent extends Event {
    /**
     * Distances moved, not positions on the stage.
     */
    public final float dx;
    public final float dy;

    public ScrollEvent(float dx, float dy) {
        super("scroll");
        this.dx = dx;
        this.dy = dy;
    }
}
