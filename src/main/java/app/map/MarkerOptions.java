package app.map;

/** A marker's icon (a drawable resource), its place, and the height fraction of the icon that stands on the place (its tip). */
public final class MarkerOptions {
    public final int iconRes;
    public final LatLng position;
    /**
     * A fraction of the icon's height, not pixels.
     */
    public final float anchorY;

    public MarkerOptions(int iconRes, LatLng position, float anchorY) {
        this.iconRes = iconRes;
        this.position = position;
        this.anchorY = anchorY;
    }
}
