package app.geometry;

/** Polygons held as flat arrays of x,y pairs. */
public final class PolygonUtils {
    private PolygonUtils() {
    }

    /** Whether the point lies inside the polygon, by the even-odd rule. */
    public static boolean contains(double x, double y, double[] points) {
        // A trailing odd value is ignored. An empty array gives n 0, so the loop never runs and
        // the answer is false.
        int n = points.length / 2;
        boolean inside = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = points[i * 2], yi = points[i * 2 + 1];
            double xj = points[j * 2], yj = points[j * 2 + 1];
            // Counts edge crossings of a ray to the right. The y test excludes horizontal edges,
            // so the division is never by zero.
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) inside = !inside;
        }
        return inside;
    }
}
