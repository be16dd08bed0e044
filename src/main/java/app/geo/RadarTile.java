package app.geo;

import android.graphics.Bitmap;

import app.map.LatLngBounds;
import app.tile.TileGeometry;

/** A tile of a radar frame: where it is, its address, its load state and, once loaded, its image. */
public final class RadarTile {
    public final RadarFrame frame;
    public final TileCoordinate coordinate;
    public final String url;
    /**
     * Starts DEFAULT, so the first time the map asks for the tile, the controller loads it.
     */
    LoadState state = LoadState.DEFAULT;
    /**
     * Null until the tile loads; a failed tile keeps no image.
     */
    Bitmap bitmap;

    /**
     * Package-private: only app.geo creates tiles, and it puts each one into its frame's map.
     */
    RadarTile(RadarFrame frame, TileCoordinate coordinate, String url) {
        this.frame = frame;
        this.coordinate = coordinate;
        this.url = url;
    }

    public LatLngBounds getBounds() {
        return TileGeometry.INSTANCE.tileBounds(coordinate.getX(), coordinate.getY(), coordinate.getZoom());
    }

    public LoadState getState() {
        return state;
    }

    @Override
    public String toString() {
        return coordinate + " " + state;
    }
}
