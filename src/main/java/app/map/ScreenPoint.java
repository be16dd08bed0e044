package app.map;

/** A point on the map view, in pixels. */
public final class ScreenPoint {
    /**
     * Whole pixels; positions between pixels are not kept.
     */
    public final int x;
    public final int y;

    public ScreenPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
