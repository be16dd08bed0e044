package app.layers;

import android.app.Activity;

import tiles.TileOverlayOptions;
import yo.app.R;

/**
 * The radar's tile layers: the base layer shows the frame, over the map, a little see-through
 * (less at night, over the dark map); the overlay layer, over it, is not drawn: it loads the next
 * frame's tiles ahead of playback.
 */
public final class LayerFactory {
    private LayerFactory() {
    }

    public static TileOverlayOptions create(Activity activity, boolean overlay) {
        if (overlay) return new TileOverlayOptions(1, 1f);
        // Read on every call, so each layer follows the current night-mode resource.
        boolean night = activity.getResources().getBoolean(R.bool.isNightMode);
        // Alpha 0.1 at night, 0.3 by day.
        return new TileOverlayOptions(0, night ? 0.1f : 0.3f);
    }
}
