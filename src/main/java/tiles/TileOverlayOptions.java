package tiles;

/** A tile overlay's provider, its order over other overlays and its transparency (1 = not drawn). */
public final class TileOverlayOptions {
    /**
     * Null until tileProvider(...) is called. That setter returns this, for chaining.
     */
    public TileProvider tileProvider;
    public float zIndex;
    public float transparency;

    public TileOverlayOptions(float zIndex, float transparency) {
        this.zIndex = zIndex;
        this.transparency = transparency;
    }

    public TileOverlayOptions tileProvider(TileProvider provider) {
        tileProvider = provider;
        return this;
    }
}
