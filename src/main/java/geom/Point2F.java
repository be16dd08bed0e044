package geom;

/** A point in the plane. */
public class Point2F {
    /**
     * Changed in place, so a point handed on can change under its holder.
     */
    public float x;
    public float y;

    public Point2F(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
