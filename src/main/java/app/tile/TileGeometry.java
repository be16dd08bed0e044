package app.tile;

import android.graphics.RectF;

import app.map.LatLng;
import app.map.LatLngBounds;
import app.map.MapProjection;
import app.map.ScreenPoint;

/**
 * Web Mercator tile geometry: at zoom z the world is 2^z by 2^z tiles, x growing east from
 * longitude -180 and y growing south from latitude 85.05.
 */
public final class TileGeometry {
    public static final TileGeometry INSTANCE = new TileGeometry();

    private TileGeometry() {
    }

    /** The x of a longitude on a world of the given size (0..size). */
    public double toWorldX(double longitude, double size) {
        return (longitude + 180) / 360 * size;
    }

    /** The y of a latitude on a world of the given size (0 at the north edge). */
    public double toWorldY(double latitude, double size) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
    }

    public LatLng fromWorld(double x, double y, double size) {
        double n = Math.PI - 2 * Math.PI * y / size;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), x / size * 360 - 180);
    }

    /** The coordinates that the tile covers. */
    public LatLngBounds tileBounds(int x, int y, int zoom) {
        int n = 1 << zoom;
        LatLng nw = fromWorld(x, y, n);
        LatLng se = fromWorld(x + 1, y + 1, n);
        return new LatLngBounds(new LatLng(se.getLatitude(), nw.getLongitude()), new LatLng(nw.getLatitude(), se.getLongitude()));
    }

    /** The tile x and y (in that order) holding the point at the zoom. */
    public int[] tileAt(LatLng p, int zoom) {
        int n = 1 << zoom;
        int x = (int) Math.floor(toWorldX(p.getLongitude(), n));
        int y = (int) Math.floor(toWorldY(p.getLatitude(), n));
        return new int[]{Math.max(0, Math.min(n - 1, x)), Math.max(0, Math.min(n - 1, y))};
    }

    /** Where the bounds are drawn on the map view. */
    public RectF toScreenRect(MapProjection projection, LatLngBounds bounds) {
        ScreenPoint sw = projection.toScreenLocation(bounds.southwest);
        ScreenPoint ne = projection.toScreenLocation(bounds.northeast);
        return new RectF(sw.x, ne.y, ne.x, sw.y);
    }
}
