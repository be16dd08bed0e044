package app.context;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.IOException;

import app.auth.AuthController;
import app.config.RadarAppContext;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The radar server's tile images: a layer's tile at a frame's time, asked for with the access
 * token. With [transparent] the tile is made see-through here, for maps that can't draw an overlay
 * transparent. Calls block: run them off the main thread.
 */
public final class TileSource {
    /**
     * Out of 255, so a faded tile keeps about 70% of its opacity.
     */
    private static final int TILE_ALPHA = 180;
    private final AuthController auth;
    private final boolean transparent;

    public TileSource(AuthController auth, boolean transparent) {
        this.auth = auth;
        this.transparent = transparent;
    }

    public AuthController getAuthController() {
        return auth;
    }

    /** The tile's address, without the token. */
    public String getTileUrl(int api, int layer, long time, int x, int y, int zoom) {
        // The base URL must end with a slash, as none is added. Zoom comes before x and y: api 1,
        // layer 3, time 1000, zoom 5, x 10, y 12 gives api/v1/tile/3/1000/5/10/12.png.
        String url = auth.getBaseUrl() + "api/v" + api + "/tile/" + layer + "/" + time + "/" + zoom + "/" + x + "/" + y + ".png";
        String provider = RadarAppContext.INSTANCE.getContentProviderId();
        return provider != null ? url + "?provider=" + provider : url;
    }

    /** The tile's image; an IOException when the server has none (outside its region) or can't be reached. */
    public Bitmap loadTile(String url) throws IOException {
        for (int attempt = 0; ; attempt++) {
            // Signed inside the loop so the retry after invalidate() carries the token asked for
            // again.
            String signed = url + (url.contains("?") ? "&" : "?") + "token=" + auth.getAccessToken();
            try (Response response = auth.client.newCall(new Request.Builder().url(signed).build()).execute()) {
                // Only the first attempt retries, so a second 401 falls through to the error below
                // and the loop runs at most twice.
                if (response.code() == 401 && attempt == 0) {
                    // the token expired on the server: a new one, once
                    auth.invalidate();
                    continue;
                }
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " " + url);
                byte[] bytes = response.body().bytes();
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap == null) throw new IOException("not an image: " + url);
                return transparent ? fade(bitmap) : bitmap;
            }
        }
    }

    private static Bitmap fade(Bitmap bitmap) {
        // A fresh ARGB_8888 bitmap, so the alpha applies whatever format the decoded tile has.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAlpha(TILE_ALPHA);
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }
}
