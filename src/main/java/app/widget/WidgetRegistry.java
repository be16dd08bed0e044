package app.widget;

import android.content.Context;

import widget.WidgetUpdater;

/** The home-screen widgets the app draws; redrawn when night mode flips. */
public class WidgetRegistry {
    private final Context context;
    private boolean started;

    public WidgetRegistry(Context context) {
        this.context = context;
    }

    public void start() {
        started = true;
    }

    public void onNightModeChanged() {
        if (started) WidgetUpdater.requestUpdate(context);
    }
}
