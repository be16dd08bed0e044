package rs.lib.mp.gl.actor;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.pixi.TouchPoint;

/**
 * A figure that moves over a scene: its content placed at a world point (x, y in its parent) with
 * a velocity (vx, vy, units a second) that its scripts read and change. It faces the way it moves:
 * flipped, the content is mirrored.
 */
public class Actor extends DisplayObjectContainer {
    public final DisplayObject content;
    /** Dispatched when the actor turns round. */
    public final Signal<Event> onFlipX = new Signal<>();
    public float vx;
    public float vy;
    private boolean flipX;
    /**
     * NaN means none given; setWidth(Float.NaN) returns to the content's width.
     */
    private float width = Float.NaN;

    public Actor(DisplayObject content) {
        this.content = content;
        addChild(content);
    }

    public DisplayObjectContainer getContainer() {
        // Throws ClassCastException when the content is not a container.
        return (DisplayObjectContainer) content;
    }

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

    /** The x of the actor on the stage. */
    public float getScreenX() {
        // The actor's origin mapped to the stage, so the parents' position and scale count.
        return localToGlobal(new TouchPoint(0, 0)).x;
    }

    /** The width given, else the content's own. */
    public float getWidth() {
        return Float.isNaN(width) ? DisplayUtil.INSTANCE.getWidth(content) : width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public boolean isFlipX() {
        return flipX;
    }

    public void setFlipX(boolean flipX) {
        // An unchanged flip dispatches nothing.
        if (this.flipX == flipX) return;
        this.flipX = flipX;
        // Only the sign changes: a content scale of 2 becomes -2 and back.
        content.setScaleX(flipX ? -Math.abs(content.getScaleX()) : Math.abs(content.getScaleX()));
        onFlipX.dispatch(new Event("flipX"));
    }

    /** Turns the actor to the way it moves, if it moves across. */
    public void tick(long deltaMs) {
        // A vx of 0 keeps the last direction, so a stopped actor faces the way it went.
        if (vx != 0) setFlipX(vx < 0);
    }
}
