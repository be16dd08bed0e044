package alerts;

import android.content.Context;

import yo.notification.rain.WeatherUpdateWorker;

/** The weather alerts: they keep the home's weather updated in the background. */
public class AlertsManager {
    private final Context context;

    public AlertsManager(Context context) {
        this.context = context;
    }

    public void start() {
        // Each start only schedules the worker; the updates run in WeatherUpdateWorker.
        WeatherUpdateWorker.schedule(context);
    }
}
