package app.maps;

import android.app.Activity;

import app.map.MapView;

/** Makes the map view of the map SDK; here the stand-in's ({@link StandInMapView}). */
public final class MapViewFactory {
    private static final MapViewFactory instance = new MapViewFactory();

    private MapViewFactory() {
    }

    public static MapViewFactory getInstance() {
        return instance;
    }

    public MapView create(Activity activity) {
        return new StandInMapView(activity);
    }
}
