package app.map;

/** A marker on the map. */
public final class Marker {
    public final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    /**
     * The position comes from the options; a marker keeps no state of its own.
     */
    public LatLng getPosition() {
        return options.position;
    }
}
