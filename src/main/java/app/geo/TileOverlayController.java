/*
 * Keeps the region's radar frames and the tiles the map has asked for, and drives playback over
 * them. reloadTiles fetches the frame times on a three-thread pool and hands them to the main
 * thread, where the last frame becomes current. The map's tile providers call provide, which
 * creates a tile on first ask and starts its load. Each finished load is posted back to the main
 * thread, which stores the image and clears the overlay's cache so the map asks again. A
 * generation counter, bumped by pauseAll and resetTiles, turns loads still under way back into
 * DEFAULT tiles, and playback posts step on the main looper every STEP_MS.
 */
package app.geo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.context.TileSource;
import app.map.CameraPosition;
import app.map.LatLng;
import app.map.LatLngBounds;
import app.map.MapView;
import app.tile.TileGeometry;
import core.Logger;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rs.lib.mp.event.Signal;
import rs.weather.radar.foreca.model.CapabilitiesData;
import tiles.TileOverlay;
import tiles.TileOverlayOptions;

/**
 * The radar over the map: the frames of the region's radar layer that the server offers (the newest
 * is live) and their tiles, loaded as the map asks for them. The base layer shows the current
 * frame; playback steps to the next frame once its tiles in view are there, which the invisible
 * overlay layer (or this controller, where the map loads no invisible tiles) loads ahead. A tile
 * the server does not give is failed until it is retried.
 */
public final class TileOverlayController {
    private static final String TAG = "YoRadar::TileOverlayController";
    /**
     * The delay between playback steps; a step that finds the next frame not ready still waits
     * this long before checking again.
     */
    private static final long STEP_MS = 500;
    private static final int TILE_SIZE = 256;

    public final Signal<Integer> frameChangeSignal = new Signal<>();
    public final Signal<Object> playbackStopSignal = new Signal<>();
    /** After each step of playback. */
    public final Signal<Object> progressSignal = new Signal<>();
    /** A tile (the data) or the frame list failed. */
    public final Signal<Object> errorSignal = new Signal<>();
    /** Loading began, with the first address asked for. */
    public final Signal<String> loadingStartSignal = new Signal<>();
    public final Signal<Object> loadingFinishSignal = new Signal<>();
    public final Signal<Object> framesReadySignal = new Signal<>();
    private final Signal<Object> workStartedSignal = new Signal<>();
    private final Signal<Object> workFinishedSignal = new Signal<>();
    /** When active, each tile shows its coordinates and state. */
    public final DebugState debugState = new DebugState();

    private final MapView mapView;
    private final RadarLayer layer;
    private final int api;
    private final TileSource source;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Frame-list and tile fetches share these three threads, so at most three requests run at once
     * and the rest queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private List<RadarFrame> frames = Collections.emptyList();
    /**
     * Index into frames of the shown frame; -1 until a frame list has loaded, and getCurrentFrame
     * then gives null so the base layer draws nothing.
     */
    private int current = -1;
    /**
     * The frame being loaded ahead for playback; the invisible overlay's provider draws this one.
     */
    private RadarFrame nextFrame;
    private TileOverlay baseOverlay;
    private TileOverlay nextOverlay;
    private Function1<Integer, Unit> onZoomChanged;
    private boolean playing;
    private boolean released;
    /**
     * How many loads, frame list and tiles together, are under way; beginWork and endWork signal
     * only when it leaves or returns to zero.
     */
    private int running;
    /**
     * Captured by each load; a load whose value no longer matches skips its fetch or has its
     * result thrown away.
     */
    private int generation;
    /**
     * Tiles created since the last reset, while requestCount counts every load, retries included.
     */
    private int tileCount;
    private int requestCount;
    /**
     * The whole zoom level of the last camera change or tile request; -1 until either happens, and
     * findTile then finds nothing.
     */
    private int zoom = -1;
    private Bitmap errorBitmap;
    /**
     * Kept as one instance so removeCallbacks cancels exactly the step that postDelayed scheduled.
     */
    private final Runnable step = this::step;

    public TileOverlayController(MapView mapView, Region region, int api, TileSource source) {
        this.mapView = mapView;
        this.layer = layerOf(region);
        this.api = api;
        this.source = source;
        mapView.setOnCameraChangeListener(this::onCameraChange);
    }

    /**
     * United States and Canada share the North American layer; any region not listed falls back to
     * the precipitation forecast layer.
     */
    private static RadarLayer layerOf(Region region) {
        switch (region) {
            case UNITED_STATES:
            case CANADA:
                return RadarLayer.FORECA_NA_RADAR;
            case EU:
                return RadarLayer.FORECA_EU_RADAR;
            case JAPAN:
                return RadarLayer.FORECA_JAPAN_RADAR;
            case AUSTRALIA:
                return RadarLayer.FORECA_AUSTRALIA_RADAR;
            default:
                return RadarLayer.FORECA_PRECIP_FORECAST;
        }
    }

    public void setBaseLayer(TileOverlayOptions options) {
        baseOverlay = mapView.addTileOverlay(options.tileProvider((x, y, z) -> provide(getCurrentFrame(), x, y, z)));
    }

    public void setOverlayLayer(TileOverlayOptions options) {
        // Without invisible loading no overlay is added, so nextOverlay stays null and preload
        // asks for the tiles itself.
        if (!mapView.isInvisibleOverlayTileLoadAllowed()) return;
        nextOverlay = mapView.addTileOverlay(options.tileProvider((x, y, z) -> provide(nextFrame, x, y, z)));
    }

    public void setOnZoomChanged(Function1<Integer, Unit> listener) {
        onZoomChanged = listener;
    }

    public Signal<Object> getWorkStartedSignal() {
        return workStartedSignal;
    }

    public Signal<Object> getWorkFinishedSignal() {
        return workFinishedSignal;
    }

    public List<RadarFrame> getFrames() {
        return frames;
    }

    public RadarType getRadarType() {
        return layer.getSource();
    }

    public int getTileCount() {
        return tileCount;
    }

    public int getRequestCount() {
        return requestCount;
    }

    public boolean isIdle() {
        return !playing;
    }

    private RadarFrame getCurrentFrame() {
        return current < 0 ? null : frames.get(current);
    }

    /** Asks the server for the frames again; the tiles follow as the map asks for them. */
    public void reloadTiles() {
        // Counted as work from here until onFramesLoaded runs, with the server's base address as
        // the first address.
        beginWork(source.getAuthController().getBaseUrl());
        executor.execute(() -> {
            List<RadarFrame> list = new ArrayList<>();
            try {
                CapabilitiesData.Layer data = source.getAuthController().getCapabilities(api).findLayer(layer.getIndex());
                if (data != null) {
                    for (long time : data.times) list.add(new RadarFrame(time));
                }
            } catch (IOException | RuntimeException e) {
                // Failures are only logged: the empty list reaches onFramesLoaded, which reports
                // it on errorSignal, as it does when the layer is not listed.
                Logger.warn(TAG + ": frames failed: " + e);
            }
            handler.post(() -> onFramesLoaded(list));
        });
    }

    private void onFramesLoaded(List<RadarFrame> list) {
        if (released) return;
        endWork();
        // An empty list leaves the frames already held in place.
        if (list.isEmpty()) {
            errorSignal.dispatch(null);
            return;
        }
        // The last time in the list is marked live and becomes current: five times give current 4.
        list.get(list.size() - 1).isLive = true;
        frames = list;
        current = list.size() - 1;
        framesReadySignal.dispatch(null);
        // Clearing the base cache makes the map ask provide again, now for the new current frame.
        refresh(baseOverlay);
    }

    /** The tile of the current frame under the point, when the point is in view and the tile was asked for. */
    public RadarTile findTile(LatLng latLng, LatLngBounds bounds) {
        RadarFrame frame = getCurrentFrame();
        // A point outside the given bounds, or no zoom yet, finds nothing; the tile is only looked
        // up, never created.
        if (frame == null || zoom < 0 || !bounds.contains(latLng)) return null;
        int[] xy = TileGeometry.INSTANCE.tileAt(latLng, zoom);
        return frame.findTile(xy[0], xy[1], zoom);
    }

    public void retryTile(RadarTile tile) {
        // Only failed tiles load again; loaded, waiting or loading ones are left alone.
        if (tile.state == LoadState.ERROR) load(tile);
    }

    /** The image the map draws for the frame's tile: null while it loads (the load starts on the first ask). */
    private Bitmap provide(RadarFrame frame, int x, int y, int z) {
        if (frame == null || released) return null;
        // Records the zoom the map is drawing at, which tilesInView and findTile use.
        zoom = z;
        RadarTile tile = frame.findTile(x, y, z);
        if (tile == null) {
            tile = new RadarTile(frame, new TileCoordinate(x, y, z), source.getTileUrl(api, layer.getIndex(), frame.getTime(), x, y, z));
            frame.tiles.put(tile.coordinate, tile);
            tileCount++;
        }
        // Only a DEFAULT tile starts a load, so asks while it loads or after it failed send no
        // second request.
        if (tile.state == LoadState.DEFAULT) load(tile);
        Bitmap bitmap = tile.state == LoadState.ERROR ? getErrorBitmap() : tile.bitmap;
        // The debug overlay is a fresh bitmap each ask; a loading tile gets none and still returns
        // null.
        return debugState.isActive && tile.state != LoadState.LOADING ? debugBitmap(tile, bitmap) : bitmap;
    }

    private void load(RadarTile tile) {
        // Set before the task is queued, so provide, called again meanwhile, queues no second
        // load.
        tile.state = LoadState.LOADING;
        requestCount++;
        beginWork(tile.url);
        int gen = generation;
        executor.execute(() -> {
            Bitmap bitmap = null;
            // A pause or reset since queuing skips the network call; the null result is then
            // handled by the generation check in onTileLoaded, not as an error.
            if (gen == generation) {
                try {
                    bitmap = source.loadTile(tile.url);
                } catch (IOException e) {
                    Logger.warn(TAG + ": " + e.getMessage());
                }
            }
            Bitmap result = bitmap;
            handler.post(() -> onTileLoaded(tile, result, gen));
        });
    }

    private void onTileLoaded(RadarTile tile, Bitmap bitmap, int gen) {
        if (released) return;
        if (gen != generation) {
            // dropped by a pause or reset: asked for again when the map next wants it
            tile.state = LoadState.DEFAULT;
        } else if (bitmap == null) {
            // The tile stays failed, drawn crossed out, until retryTile loads it again.
            tile.state = LoadState.ERROR;
            errorSignal.dispatch(tile);
        } else {
            tile.bitmap = bitmap;
            tile.state = LoadState.LOADED_HIGH_RES;
        }
        // Clearing the cache of each overlay drawing the tile's frame makes the map ask provide
        // again and get the image or the error tile.
        if (tile.frame == getCurrentFrame()) refresh(baseOverlay);
        if (tile.frame == nextFrame) refresh(nextOverlay);
        endWork();
    }

    private void beginWork(String url) {
        // Only the first of overlapping loads signals the start: with two tiles loading, a third
        // adds to running and signals nothing.
        if (running++ > 0) return;
        loadingStartSignal.dispatch(url);
        workStartedSignal.dispatch(null);
    }

    private void endWork() {
        if (--running > 0) return;
        loadingFinishSignal.dispatch(null);
        workFinishedSignal.dispatch(null);
    }

    private static void refresh(TileOverlay overlay) {
        if (overlay != null) overlay.clearTileCache();
    }

    public void play() {
        // Needs at least two frames; a second call while playing schedules nothing more.
        if (frames.size() < 2 || playing) return;
        playing = true;
        handler.postDelayed(step, STEP_MS);
    }

    /** Shows the next frame once its tiles in view are there; until then they load. */
    private void step() {
        if (!playing || released) return;
        // Wraps to the first frame after the live one: with five frames, current 4 steps to 0.
        int next = (current + 1) % frames.size();
        RadarFrame frame = frames.get(next);
        // Loaded and failed tiles both count as ready, so a failing tile does not stall playback.
        if (isReadyInView(frame)) {
            show(next);
            frameChangeSignal.dispatch(next);
            progressSignal.dispatch(null);
        } else {
            preload(frame);
        }
        // Rescheduled either way, so a frame not yet ready is checked again one step later.
        handler.postDelayed(step, STEP_MS);
    }

    private boolean isReadyInView(RadarFrame frame) {
        // With no zoom known the list is empty and every frame counts as ready.
        for (int[] xy : tilesInView()) {
            RadarTile tile = frame.findTile(xy[0], xy[1], zoom);
            if (tile == null || tile.state == LoadState.DEFAULT || tile.state == LoadState.LOADING) return false;
        }
        return true;
    }

    private void preload(RadarFrame frame) {
        nextFrame = frame;
        // Clearing the overlay's cache makes the map ask its provider for nextFrame's tiles, which
        // starts their loads.
        if (nextOverlay != null) {
            nextOverlay.clearTileCache();
            return;
        }
        // Asking provide directly creates the in-view tiles and starts loads for the DEFAULT ones;
        // the returned images are not used.
        for (int[] xy : tilesInView()) provide(frame, xy[0], xy[1], zoom);
    }

    private List<int[]> tilesInView() {
        List<int[]> result = new ArrayList<>();
        if (zoom < 0) return result;
        LatLngBounds bounds = mapView.getVisibleRegion().getLatLngBounds();
        // The northwest corner takes the northeast latitude and the southwest longitude, the
        // southeast one the reverse; the range between their tiles is inclusive, so tiles (10,20)
        // to (11,22) give 2 × 3 = 6.
        int[] nw = TileGeometry.INSTANCE.tileAt(new LatLng(bounds.northeast.getLatitude(), bounds.southwest.getLongitude()), zoom);
        int[] se = TileGeometry.INSTANCE.tileAt(new LatLng(bounds.southwest.getLatitude(), bounds.northeast.getLongitude()), zoom);
        for (int x = nw[0]; x <= se[0]; x++) {
            for (int y = nw[1]; y <= se[1]; y++) result.add(new int[]{x, y});
        }
        return result;
    }

    private void show(int index) {
        current = index;
        refresh(baseOverlay);
    }

    public void pause() {
        if (!playing) return;
        playing = false;
        // Drops a step already scheduled, so none runs after the pause.
        handler.removeCallbacks(step);
        playbackStopSignal.dispatch(null);
    }

    /** Stops playback and drops the tile loads that have not begun. */
    public void pauseAll() {
        pause();
        // Loads queued or in flight now come back as DEFAULT and are asked for again when the map
        // next wants them.
        generation++;
    }

    public void seekTo(RadarFrame frame) {
        // Stops playback without dispatching playbackStopSignal; a frame not in the list gives
        // index -1, and the base layer then draws nothing.
        playing = false;
        handler.removeCallbacks(step);
        show(frames.indexOf(frame));
    }

    public void onSeekStart() {
        pause();
    }

    /** The frame after the one chosen starts loading, for a play that follows. */
    public void onSeekEnd() {
        // Wraps like step, so seeking to the live frame preloads the first one.
        if (frames.size() > 1) preload(frames.get((current + 1) % frames.size()));
    }

    private void onCameraChange(CameraPosition position) {
        // Only whole-level changes notify: moving from 5.7 to 5.2 stays at level 5.
        int z = (int) Math.floor(position.zoom);
        if (z == zoom) return;
        zoom = z;
        if (onZoomChanged != null) onZoomChanged.invoke(z);
    }

    public void zoomIn() {
        CameraPosition position = mapView.getCameraPosition();
        mapView.moveCamera(position.target, Math.min(mapView.getMaxZoom(), position.zoom + 1), true);
    }

    public void zoomOut() {
        CameraPosition position = mapView.getCameraPosition();
        mapView.moveCamera(position.target, Math.max(mapView.getMinZoom(), position.zoom - 1), true);
    }

    /** Forgets all tiles; those in view load again. */
    public void resetTiles() {
        // Bumped so results of loads under way are dropped instead of stored into tiles no frame
        // holds any more.
        generation++;
        for (RadarFrame frame : frames) frame.tiles.clear();
        tileCount = 0;
        refresh(baseOverlay);
    }

    public void showDebugTiles() {
        debugState.isActive = true;
        refresh(baseOverlay);
    }

    public void dumpState() {
        Logger.info(TAG, "frames=" + frames + ", current=" + current + ", zoom=" + zoom + ", playing=" + playing
                + ", running=" + running + ", tiles=" + tileCount + ", requests=" + requestCount);
    }

    public void release() {
        pauseAll();
        released = true;
        // shutdownNow keeps queued tasks from starting and interrupts running ones; results
        // already posted return early because released is set.
        executor.shutdownNow();
        if (baseOverlay != null) baseOverlay.remove();
        if (nextOverlay != null) nextOverlay.remove();
    }

    /** A failed tile: grey, crossed out. */
    private Bitmap getErrorBitmap() {
        // Made once and shared by every failed tile: half-transparent grey with two red diagonals.
        if (errorBitmap == null) {
            errorBitmap = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(errorBitmap);
            canvas.drawColor(0x80808080);
            Paint paint = new Paint();
            paint.setColor(Color.RED);
            paint.setStrokeWidth(4);
            canvas.drawLine(0, 0, TILE_SIZE, TILE_SIZE, paint);
            canvas.drawLine(TILE_SIZE, 0, 0, TILE_SIZE, paint);
        }
        return errorBitmap;
    }

    private static Bitmap debugBitmap(RadarTile tile, Bitmap bitmap) {
        // A new bitmap each call: the tile's image, a one-pixel outline and the tile's coordinate
        // and state near the top-left.
        Bitmap result = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        if (bitmap != null) canvas.drawBitmap(bitmap, 0, 0, null);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(0, 0, TILE_SIZE - 1, TILE_SIZE - 1, paint);
        paint.setTextSize(20);
        canvas.drawText(tile.toString(), 8, 28, paint);
        return result;
    }

    public static final class DebugState {
        public boolean isActive;
    }
}
