package app.map;

/** The part of the earth that the map view shows. */
public final class VisibleRegion {
    private final LatLngBounds bounds;

    public VisibleRegion(LatLngBounds bounds) {
        // getLatLngBounds returns this same object.
        this.bounds = bounds;
    }

    public LatLngBounds getLatLngBounds() {
        return bounds;
    }
}
