package app.map;

/** Where the map looks: the coordinates at the view's centre and the zoom level. */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    /**
     * Target and zoom are kept as given, with no range checks.
     */
    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
