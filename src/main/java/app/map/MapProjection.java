package app.map;

/** The map's projection between screen points (the map view's pixels) and coordinates, for the camera as it is now. */
public interface MapProjection {
    /**
     * Both results hold only for the camera at the time of the call.
     */
    LatLng fromScreenLocation(ScreenPoint point);

    ScreenPoint toScreenLocation(LatLng latLng);
}
