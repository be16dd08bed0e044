package rs.lib.mp.pixi;

/** A point in a display object's or the stage's coordinates. */
public class TouchPoint {
    /**
     * The fields are mutable, so set can refill one point again and again.
     */
    public float x;
    public float y;

    public TouchPoint() {
    }

    public TouchPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
