/*
 * An immutable rectangle given by two corners, with an inclusive point test.
 */
package app.map;

/** A latitude/longitude rectangle, from its south-west to its north-east corner. */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /**
     * Edges count as inside. The longitude must lie between the two corners' values, so corners at
     * 170 and -170 match no point.
     */
    public boolean contains(LatLng p) {
        return p.getLatitude() >= southwest.getLatitude() && p.getLatitude() <= northeast.getLatitude()
                && p.getLongitude() >= southwest.getLongitude() && p.getLongitude() <= northeast.getLongitude();
    }

    @Override
    public String toString() {
        return southwest + "-" + northeast;
    }
}
