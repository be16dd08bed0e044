/*
 * Sends every trigger for loading tiles (camera moves, size changes, added overlays and
 * clearTileCache) through askTiles, which merges them into one posted askTilesNow. That call asks
 * each overlay's provider, on the view's thread, for every tile from the view's north-west corner
 * to its south-east corner at the whole zoom level below the camera's, and replaces that overlay's
 * cached tiles. onDraw then scales each cached tile into the screen rectangle of its bounds, and
 * draws markers with their icon's anchor on the point. Zoom is clamped to the min and max values
 * set on the view. Each drag step moves the centre by the finger's movement. A touch that moves
 * less than 10 px before lifting is a tap: it goes to the first marker whose point is within 48 px
 * sideways and up to 96 px below the tap and whose listener returns true, and otherwise to the map
 * listener.
 */
package app.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.io.Streams;
import app.map.CameraPosition;
import app.map.LatLng;
import app.map.LatLngBounds;
import app.map.MapProjection;
import app.map.MapView;
import app.map.Marker;
import app.map.MarkerOptions;
import app.map.ScreenPoint;
import app.map.UiSettings;
import app.map.VisibleRegion;
import app.tile.TileGeometry;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ObservableValue;
import tiles.TileOverlay;
import tiles.TileOverlayOptions;

/**
 * Stand-in for the map SDK's map view, which can't be had here: a plain View that keeps its camera
 * (centre and zoom), projects between its pixels and coordinates in Web Mercator (256 px tiles),
 * reports the region in view, keeps markers and tile overlays, and asks each overlay's tile
 * provider for the tiles in view whenever the camera, the size or the overlay changes, drawing
 * those it gets (an overlay of transparency 1 is asked but not drawn). There is no base map: the
 * background is the style's colour. A drag moves the camera; a tap goes to a marker or the map.
 */
final class StandInMapView extends View implements MapView, MapProjection {
    private static final int TILE_SIZE = 256;
    private static final int MIN_ZOOM = 2;
    private static final int MAX_ZOOM = 12;

    private final ObservableValue<Boolean> onMapReady = new ObservableValue<>(false);
    private final UiSettings uiSettings = new UiSettings();
    private final List<Overlay> overlays = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private int minZoom = MIN_ZOOM;
    private int maxZoom = MAX_ZOOM;
    private EventListener<CameraPosition> cameraListener;
    private Function1<? super Marker, Boolean> markerClickListener;
    private Function1<? super LatLng, Unit> mapClickListener;
    private float downX, downY, lastX, lastY;
    private boolean asking;

    /** A tile overlay and the tiles its provider gave for the view, by "z/x/y". */
    private final class Overlay implements TileOverlay {
        final TileOverlayOptions options;
        final Map<String, Bitmap> tiles = new HashMap<>();

        Overlay(TileOverlayOptions options) {
            this.options = options;
        }

        @Override
        public void clearTileCache() {
            askTiles();
        }

        @Override
        public void remove() {
            overlays.remove(this);
            invalidate();
        }
    }

    StandInMapView(Activity activity) {
        super(activity);
        setBackgroundColor(0xFFE8E4DC);
    }

    @Override
    public void createMapAndLoadAsync(int containerId) {
        ViewGroup container = ((Activity) getContext()).findViewById(containerId);
        container.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        post(() -> onMapReady.setValue(true));
    }

    @Override
    public ObservableValue<Boolean> getOnMapReady() {
        return onMapReady;
    }

    @Override
    public boolean isMapServiceAvailable() {
        return true;
    }

    @Override
    public void showErrorDialog() {
        new AlertDialog.Builder(getContext()).setMessage("The map service is not available").setPositiveButton(android.R.string.ok, null).show();
    }

    @Override
    public void moveCamera(LatLng latLng, float zoom, boolean animate) {
        target = latLng;
        this.zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
        if (cameraListener != null) cameraListener.onEvent(getCameraPosition());
        askTiles();
    }

    @Override
    public void moveCamera(LatLng latLng, int zoom) {
        moveCamera(latLng, zoom, false);
    }

    @Override
    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    @Override
    public void setOnCameraChangeListener(EventListener<CameraPosition> listener) {
        cameraListener = listener;
    }

    @Override
    public void setOnMarkerClickListener(Function1<? super Marker, Boolean> listener) {
        markerClickListener = listener;
    }

    @Override
    public void setOnMapClickListener(Function1<? super LatLng, Unit> listener) {
        mapClickListener = listener;
    }

    @Override
    public boolean isInvisibleOverlayTileLoadAllowed() {
        return true;
    }

    @Override
    public void onStart() {
        askTiles();
    }

    @Override
    public void onStop() {
    }

    @Override
    public Marker addMarkerFromBitmap(MarkerOptions options) {
        return addMarkerFromResource(options);
    }

    @Override
    public Marker addMarkerFromResource(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        invalidate();
        return marker;
    }

    @Override
    public void dispose() {
        overlays.clear();
        markers.clear();
        onMapReady.dispose();
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
    }

    @Override
    public boolean getApplyTransparencyToTiles() {
        return false;
    }

    @Override
    public int getMaxZoom() {
        return maxZoom;
    }

    @Override
    public int getMinZoom() {
        return minZoom;
    }

    @Override
    public void setMaxZoom(int zoom) {
        maxZoom = zoom;
    }

    @Override
    public void setMinZoom(int zoom) {
        minZoom = zoom;
    }

    @Override
    public boolean getSupportsSettingMinMaxZoom() {
        return true;
    }

    @Override
    public MapProjection getMapProjection() {
        return this;
    }

    @Override
    public UiSettings getUISettings() {
        return uiSettings;
    }

    @Override
    public VisibleRegion getVisibleRegion() {
        LatLng nw = fromScreenLocation(new ScreenPoint(0, 0));
        LatLng se = fromScreenLocation(new ScreenPoint(getWidth(), getHeight()));
        return new VisibleRegion(new LatLngBounds(new LatLng(se.getLatitude(), nw.getLongitude()), new LatLng(nw.getLatitude(), se.getLongitude())));
    }

    /** Takes the background colour from the style's first colour (its geometry's). */
    @Override
    public void loadStyle(int resId) {
        try {
            String style = new String(Streams.readBytes(getResources().openRawResource(resId)));
            Matcher m = Pattern.compile("\"color\"\\s*:\\s*\"(#[0-9a-fA-F]{6})\"").matcher(style);
            if (m.find()) setBackgroundColor(Color.parseColor(m.group(1)));
        } catch (IOException e) {
            throw new IllegalArgumentException("no map style " + resId, e);
        }
    }

    @Override
    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        Overlay overlay = new Overlay(options);
        overlays.add(overlay);
        overlays.sort((a, b) -> Float.compare(a.options.zIndex, b.options.zIndex));
        askTiles();
        return overlay;
    }

    private double worldSize() {
        return TILE_SIZE * Math.pow(2, zoom);
    }

    @Override
    public LatLng fromScreenLocation(ScreenPoint point) {
        double size = worldSize();
        double x = TileGeometry.INSTANCE.toWorldX(target.getLongitude(), size) + point.x - getWidth() / 2.0;
        double y = TileGeometry.INSTANCE.toWorldY(target.getLatitude(), size) + point.y - getHeight() / 2.0;
        return TileGeometry.INSTANCE.fromWorld(x, y, size);
    }

    @Override
    public ScreenPoint toScreenLocation(LatLng latLng) {
        double size = worldSize();
        double x = TileGeometry.INSTANCE.toWorldX(latLng.getLongitude(), size) - TileGeometry.INSTANCE.toWorldX(target.getLongitude(), size);
        double y = TileGeometry.INSTANCE.toWorldY(latLng.getLatitude(), size) - TileGeometry.INSTANCE.toWorldY(target.getLatitude(), size);
        return new ScreenPoint((int) Math.round(x + getWidth() / 2.0), (int) Math.round(y + getHeight() / 2.0));
    }

    /** The providers are asked once the current change is done. */
    private void askTiles() {
        if (asking) return;
        asking = true;
        post(() -> {
            asking = false;
            askTilesNow();
        });
    }

    private void askTilesNow() {
        if (getWidth() == 0 || getHeight() == 0) return;
        int z = (int) Math.floor(zoom);
        LatLngBounds bounds = getVisibleRegion().getLatLngBounds();
        int[] nw = TileGeometry.INSTANCE.tileAt(new LatLng(bounds.northeast.getLatitude(), bounds.southwest.getLongitude()), z);
        int[] se = TileGeometry.INSTANCE.tileAt(new LatLng(bounds.southwest.getLatitude(), bounds.northeast.getLongitude()), z);
        for (Overlay overlay : new ArrayList<>(overlays)) {
            overlay.tiles.clear();
            for (int x = nw[0]; x <= se[0]; x++) {
                for (int y = nw[1]; y <= se[1]; y++) {
                    Bitmap tile = overlay.options.tileProvider.getTile(x, y, z);
                    if (tile != null) overlay.tiles.put(z + "/" + x + "/" + y, tile);
                }
            }
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        askTiles();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Overlay overlay : overlays) {
            if (overlay.options.transparency >= 1f) continue;
            paint.setAlpha(Math.round(255 * (1 - overlay.options.transparency)));
            for (Map.Entry<String, Bitmap> entry : overlay.tiles.entrySet()) {
                String[] zxy = entry.getKey().split("/");
                LatLngBounds b = TileGeometry.INSTANCE.tileBounds(Integer.parseInt(zxy[1]), Integer.parseInt(zxy[2]), Integer.parseInt(zxy[0]));
                ScreenPoint sw = toScreenLocation(b.southwest);
                ScreenPoint ne = toScreenLocation(b.northeast);
                canvas.drawBitmap(entry.getValue(), null, new Rect(sw.x, ne.y, ne.x, sw.y), paint);
            }
        }
        for (Marker marker : markers) {
            Drawable icon = ContextCompat.getDrawable(getContext(), marker.options.iconRes);
            ScreenPoint p = toScreenLocation(marker.getPosition());
            int w = icon.getIntrinsicWidth();
            int h = icon.getIntrinsicHeight();
            int top = Math.round(p.y - h * marker.options.anchorY);
            icon.setBounds(p.x - w / 2, top, p.x + w / 2, top + h);
            icon.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                ScreenPoint centre = new ScreenPoint(Math.round(getWidth() / 2f - (event.getX() - lastX)), Math.round(getHeight() / 2f - (event.getY() - lastY)));
                lastX = event.getX();
                lastY = event.getY();
                moveCamera(fromScreenLocation(centre), zoom, false);
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - downX) < 10 && Math.abs(event.getY() - downY) < 10) onTap(event.getX(), event.getY());
                return true;
            default:
                return true;
        }
    }

    private void onTap(float x, float y) {
        for (Marker marker : markers) {
            ScreenPoint p = toScreenLocation(marker.getPosition());
            if (Math.abs(p.x - x) < 48 && y < p.y && p.y - y < 96 && markerClickListener != null && markerClickListener.invoke(marker)) return;
        }
        if (mapClickListener != null) mapClickListener.invoke(fromScreenLocation(new ScreenPoint(Math.round(x), Math.round(y))));
    }
}
