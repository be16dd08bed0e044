/*
 * Holds a rectangle's position and size plus a pivot point as plain settable floats with no
 * checks, and answers edge and containment queries from them.
 */
package rs.lib.mp.pixi;

/** A rectangle in floats, with a pivot point. */
public class FloatRect {
    private float x;
    private float y;
    private float width;
    private float height;
    private float pivotX;
    private float pivotY;

    /**
     * All fields start at zero.
     */
    public FloatRect() {
    }

    /**
     * The pivot stays at 0, 0.
     */
    public FloatRect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getPivotX() {
        return pivotX;
    }

    public void setPivotX(float pivotX) {
        this.pivotX = pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public void setPivotY(float pivotY) {
        this.pivotY = pivotY;
    }

    /** Whether the point lies inside, the left and top edges included. */
    public boolean contains(float px, float py) {
        // Right and bottom edges are left out: with x 0 and width 10, 0 is inside and 10 is not; a
        // zero or negative width holds no point.
        return px >= x && px < x + getWidth() && py >= y && py < y + getHeight();
    }

    @Override
    public String toString() {
        // The pivot is left out.
        return "[" + x + ", " + y + ", " + getWidth() + "x" + getHeight() + "]";
    }

    public float getRight() {
        return x + width;
    }

    /**
     * Worked out on each call, so it follows setY and setHeight.
     */
    public float getBottom() {
        return y + height;
    }
}
