/*
 * Abstracts a map widget: creation into a container, a readiness flag exposed as an observable
 * value, camera moves and queries, markers from bitmaps or resources, tile overlays, styles, zoom
 * limits, and click or camera listeners, plus start, stop and dispose lifecycle calls.
 */
package app.map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ObservableValue;
import tiles.TileOverlay;
import tiles.TileOverlayOptions;

public interface MapView {
    void createMapAndLoadAsync(int containerId);

    /**
     * An observable Boolean, so callers can react when the map begun by createMapAndLoadAsync
     * becomes ready.
     */
    ObservableValue<Boolean> getOnMapReady();

    boolean isMapServiceAvailable();

    void showErrorDialog();

    void moveCamera(LatLng latLng, float zoom, boolean animate);

    /**
     * Both click listeners are Kotlin function types: the marker listener returns a Boolean, and
     * the map click listener returns Unit.
     */
    void setOnMarkerClickListener(Function1<? super Marker, Boolean> listener);

    void setOnMapClickListener(Function1<? super LatLng, Unit> listener);

    boolean isInvisibleOverlayTileLoadAllowed();

    CameraPosition getCameraPosition();

    void setOnCameraChangeListener(EventListener<CameraPosition> listener);

    void onStart();

    void onStop();

    void moveCamera(LatLng latLng, int i);

    Marker addMarkerFromBitmap(MarkerOptions markerOptions);

    Marker addMarkerFromResource(MarkerOptions markerOptions);

    void dispose();

    boolean getApplyTransparencyToTiles();

    int getMaxZoom();

    MapProjection getMapProjection();

    int getMinZoom();

    UiSettings getUISettings();

    VisibleRegion getVisibleRegion();

    void loadStyle(int i);

    TileOverlay addTileOverlay(TileOverlayOptions options);

    void setMaxZoom(int i);

    void setMinZoom(int i);

    boolean getSupportsSettingMinMaxZoom();
}
