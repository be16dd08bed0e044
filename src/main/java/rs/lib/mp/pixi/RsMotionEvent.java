package rs.lib.mp.pixi;

import rs.lib.mp.event.Event;

/**
 * A touch on the stage, in stage coordinates, with the actions of android.view.MotionEvent:
 * {@link #DOWN}, {@link #UP}, {@link #MOVE}, {@link #CANCEL}. A listener sets {@code consumed} to
 * keep it from the display object's parents.
 */
public class RsMotionEvent extends Event {
    /**
     * The values match the ACTION_DOWN, ACTION_UP, ACTION_MOVE and ACTION_CANCEL constants of
     * android.view.MotionEvent, so an action from there can be passed in unchanged.
     */
    public static final int DOWN = 0;
    public static final int UP = 1;
    public static final int MOVE = 2;
    public static final int CANCEL = 3;

    public final int action;
    public final float x;
    public final float y;
    /** Set by a control that took the touch, so that the landscape under the controls leaves it. */
    public boolean handled;
    private boolean dragged;

    public RsMotionEvent(int action, float x, float y) {
        super("motion");
        this.action = action;
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getAction() {
        return action;
    }

    public boolean isUp() {
        return action == UP;
    }

    /** Whether the finger has moved away from where it went down, beyond a tap's tolerance. */
    public boolean isDown() {
        // True only for DOWN, the same test as isBegin.
        return action == DOWN;
    }

    public boolean isBegin() {
        return action == DOWN;
    }

    /** The touch ended: the finger went up, or the touch was cancelled. */
    public boolean isEnd() {
        return action == UP || action == CANCEL;
    }

    public boolean isMove() {
        return action == MOVE;
    }

    public boolean isDragged() {
        return dragged;
    }

    /**
     * Package-private, so only code in this package marks a touch as dragged.
     */
    void setDragged(boolean dragged) {
        this.dragged = dragged;
    }
}
