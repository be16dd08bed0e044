package tiles;

/** A layer of tiles over the map, drawn from its provider. */
public interface TileOverlay {
    /** Asks the provider again for the tiles in view. */
    void clearTileCache();

    /**
     * The overlay draws no more tiles after this.
     */
    void remove();
}
