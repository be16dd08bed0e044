/*
 * An immutable pair of latitude and longitude in degrees; neither value is range-checked.
 */
package app.map;

/** A point on the earth: latitude and longitude in degrees. */
public final class LatLng {
    private final double latitude;
    private final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        // Prints, for example, as (51.5, -0.12).
        return "(" + latitude + ", " + longitude + ")";
    }
}
