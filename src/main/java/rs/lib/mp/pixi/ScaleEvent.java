package rs.lib.mp.pixi;

import rs.lib.mp.event.Event;

/** A pinch gesture on the stage: the scale factor since the last event, around a focus point. */
public class ScaleEvent extends Event {
    /**
     * A factor relative to the event before, where 1 means no change.
     */
    public final float scale;
    public final float focusX;
    public final float focusY;

    public ScaleEvent(float scale, float focusX, float focusY) {
        super("scale");
        this.scale = scale;
        this.focusX = focusX;
        this.focusY = focusY;
    }
}
