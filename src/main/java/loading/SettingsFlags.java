package loading;

import yo.lib.mp.model.location.LocationManager;
import yo.widget.WidgetStore;

/** The host's model: the locations and the home-screen widgets; started once the model has loaded. */
public class SettingsFlags {
    /**
     * Both are built with the object, so their getters never return null, even before start.
     */
    private final LocationManager locationManager = new LocationManager();
    private final WidgetStore widgetStore = new WidgetStore();

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public WidgetStore getWidgetStore() {
        return widgetStore;
    }

    /**
     * Only the widget store loads here. The location manager is not touched.
     */
    public void start() {
        widgetStore.load();
    }
}
