package tiles;

import android.graphics.Bitmap;

/** Gives a tile overlay its tiles, by Web Mercator tile x, y and zoom. */
public interface TileProvider {
    /** The tile's image, or null while it is not there yet (the provider clears the overlay's cache when it comes). */
    Bitmap getTile(int x, int y, int zoom);
}
