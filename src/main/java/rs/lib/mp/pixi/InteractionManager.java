package rs.lib.mp.pixi;

import java.util.List;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * Takes touches on the stage to the display object under the finger: the top-most visible
 * interactive object whose area holds the point. The object that took the down keeps the moves
 * and the up. Each event goes to the object's {@link DisplayObject#onMotion}, then to its
 * parents' until a listener consumes it.
 */
public class InteractionManager {
    /** How far, in stage pixels, a finger may move before a touch counts as a drag. */
    public static final float DRAG_DISTANCE = 10f;

    private final GlStage stage;
    private final TouchPoint local = new TouchPoint();
    private DisplayObject captured;
    private float downX;
    private float downY;
    private boolean dragged;

    public InteractionManager(GlStage stage) {
        this.stage = stage;
    }

    /** Told when a finger goes down anywhere on the stage. */
    private final Signal<Event> onTouch = new Signal<>();

    public Signal<Event> getOnTouch() {
        return onTouch;
    }

    public void handleEvent(RsMotionEvent e, long time) {
        DisplayObject target;
        if (e.action == RsMotionEvent.DOWN) {
            // Brings transforms up to date before hit testing, since a layout change may be newer
            // than the last frame.
            stage.updateTransform();
            // A down on nothing leaves captured null, so the moves and up of that touch reach no
            // object.
            target = findTarget(stage, e.x, e.y);
            captured = target;
            downX = e.x;
            downY = e.y;
            dragged = false;
            // Dispatched on every down, whether or not anything was hit.
            onTouch.dispatch(null);
        } else {
            target = captured;
            // Once a touch counts as a drag, it stays so until the next down.
            if (e.action == RsMotionEvent.MOVE && !dragged) {
                float dx = e.x - downX;
                float dy = e.y - downY;
                // Compares squared distances: a move of 6 and 8 is exactly 10 pixels, which is not
                // over 10, so not yet a drag.
                dragged = dx * dx + dy * dy > DRAG_DISTANCE * DRAG_DISTANCE;
            }
            // The up itself still goes to the captured object below.
            if (e.action == RsMotionEvent.UP || e.action == RsMotionEvent.CANCEL) captured = null;
        }
        e.setDragged(dragged);
        // Non-interactive ancestors are passed over; they do not stop the walk.
        for (DisplayObject dob = target; dob != null && !e.consumed; dob = dob.parent) {
            if (dob.isInteractive()) dob.motion(e);
        }
    }

    /**
     * The top-most visible interactive object at the stage point, or null. An object without an
     * area of its own is at the point when one of its children is.
     */
    private DisplayObject findTarget(DisplayObjectContainer container, float x, float y) {
        List<DisplayObject> children = container.getChildren();
        // Last child first, as it is drawn on top.
        for (int i = children.size() - 1; i >= 0; i--) {
            DisplayObject hit = find(children.get(i), x, y);
            if (hit != null) return hit;
        }
        return null;
    }

    private DisplayObject find(DisplayObject dob, float x, float y) {
        if (!dob.isVisible()) return null;
        if (dob instanceof DisplayObjectContainer) {
            // A hit child wins over its container.
            DisplayObject hit = findTarget((DisplayObjectContainer) dob, x, y);
            if (hit != null) return hit;
        }
        return dob.isInteractive() && contains(dob, x, y) ? dob : null;
    }

    private boolean contains(DisplayObject dob, float x, float y) {
        if (!dob.isVisible()) return false;
        // An object with its own hit test decides alone; its children are not asked.
        if (dob.wantHitTest()) {
            local.x = x;
            local.y = y;
            dob.globalToLocal(local, local);
            return dob.hitTest(local.x, local.y);
        }
        if (dob instanceof DisplayObjectContainer) {
            for (DisplayObject child : ((DisplayObjectContainer) dob).getChildren()) {
                // A child counts here even when it is not interactive itself.
                if (contains(child, x, y)) return true;
            }
        }
        return false;
    }
}
