package app.geo;

import java.util.HashMap;
import java.util.Map;

/** One picture of the radar layer, at a time (ms), and its tiles as they load. The newest one is live. */
public final class RadarFrame {
    private final long time;
    public boolean isLive;
    /**
     * Lookups build a new TileCoordinate, so keys must compare by value. Tiles of every zoom asked
     * for are kept here.
     */
    final Map<TileCoordinate, RadarTile> tiles = new HashMap<>();

    public RadarFrame(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public RadarTile findTile(int x, int y, int zoom) {
        return tiles.get(new TileCoordinate(x, y, zoom));
    }

    @Override
    public String toString() {
        return "frame " + time + (isLive ? " live" : "") + ", tiles " + tiles.size();
    }
}
