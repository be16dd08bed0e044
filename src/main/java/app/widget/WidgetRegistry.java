package app.widget;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.host.YoHost;
import widget.WidgetUpdater;
import yo.widget.WidgetController;
import yo.widget.WidgetStore;

/**
 * The home-screen widgets the app draws: the controller of each widget id, made on the widget's
 * first update once the host has started the registry; redrawn when night mode flips.
 */
public class WidgetRegistry {
    private final Context context;
    /**
     * One controller per widget id; createController replaces any earlier controller for the same
     * id.
     */
    private final Map<Integer, WidgetController> controllers = new HashMap<>();
    /**
     * Set once by start() and never cleared here.
     */
    private boolean started;

    public WidgetRegistry(Context context) {
        this.context = context;
    }

    public void start() {
        started = true;
    }

    public boolean isReady() {
        return started;
    }

    public WidgetController getController(int widgetId) {
        return controllers.get(widgetId);
    }

    /**
     * Makes the controller of a widget, recording a new widget in the store with the provider's
     * layout and the home location.
     */
    public WidgetController createController(Context context, int providerId, int widgetId) {
        WidgetStore store = YoHost.getInstance().getModel().getWidgetStore();
        WeatherWidgetInfo info = store.get(widgetId);
        // A stored record keeps its location and layout. Only a widget unknown to the store gets
        // "#home" and the provider id as its layout id.
        if (info == null) {
            info = new WeatherWidgetInfo(widgetId, "#home", providerId);
            store.add(info);
        }
        WidgetController controller = new WidgetController(context, info);
        controllers.put(widgetId, controller);
        return controller;
    }

    public void remove(int widgetId) {
        // Only the map entry is dropped; disposing the controller and removing the stored record
        // are the caller's job.
        controllers.remove(widgetId);
    }

    public void onNightModeChanged() {
        // Before start() no controllers exist, so there is nothing to redraw.
        if (started) WidgetUpdater.requestUpdate(context);
    }
}
