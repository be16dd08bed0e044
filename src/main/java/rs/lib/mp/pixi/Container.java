package rs.lib.mp.pixi;

/**
 * A container with a size of its own, which lays out its children: setting the size invalidates
 * the layout, and {@link #layout} places the children.
 */
public class Container extends DisplayObjectContainer {
    private float width;
    private float height;

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        // Goes through setSize, keeping the height and invalidating only on a change.
        setSize(width, height);
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        setSize(width, height);
    }

    public void setSize(float width, float height) {
        // An unchanged size causes no relayout.
        if (this.width == width && this.height == height) return;
        this.width = width;
        this.height = height;
        invalidate();
    }

    @Override
    public boolean wantHitTest() {
        // Always tested, even without a hit rectangle.
        return true;
    }

    /** A point inside the hit rectangle if there is one, else inside the size. */
    @Override
    public boolean hitTest(float localX, float localY) {
        if (getHitRect() != null) return super.hitTest(localX, localY);
        // The right and bottom edges are outside: a width of 100 hits x from 0 up to, but not
        // including, 100. A zero size never hits.
        return localX >= 0 && localX < width && localY >= 0 && localY < height;
    }
}
