/*
 * Builds and refreshes the foreground notification of a service. start creates a low-importance
 * channel where channels exist and puts the service in the foreground with a loading text.
 * onHostLoaded opens the hostLoaded gate, subscribes to weather loads and shows the weather at
 * once. From then on, each weather load and each update command rebuilds the text and posts it
 * under the same id, and dispose removes the weather listener.
 */
package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.host.YoHost;
import kotlinx.serialization.json.JsonObject;
import locale.FeatureFlags;
import units.SettingsStore;
import yo.app.R;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.weather.CurrentWeather;
import yo.lib.mp.model.weather.WeatherManager;
import yo.lib.mp.model.weather.WeatherRequest;

/**
 * The ongoing notification of OngoingNotificationService: it shows the home's current weather
 * once the host has loaded, and again on each weather load and update command.
 */
public class OngoingNotificationController {
    /**
     * startForeground and notify share this id, so each update replaces the foreground
     * notification instead of adding another.
     */
    public static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "ongoing";

    private final Service service;
    private boolean hostLoaded;
    private final rs.lib.mp.event.EventListener<Object> weatherListener = e -> update();

    public OngoingNotificationController(Service service) {
        this.service = service;
    }

    public void start() {
        // Notification channels exist only from API 26; below that, the builder's channel id goes
        // unused.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, FeatureFlags.get("Weather"), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        service.startForeground(NOTIFICATION_ID, build(FeatureFlags.get("Loading...")));
    }

    public void onHostLoaded() {
        hostLoaded = true;
        WeatherManager.onWeatherTaskFinish.add(weatherListener);
        update();
    }

    public void handleCommand(Intent intent) {
        if (intent != null && NotificationController.ACTION_UPDATE.equals(intent.getAction())) update();
    }

    public void dispose() {
        WeatherManager.onWeatherTaskFinish.remove(weatherListener);
    }

    private void update() {
        // Until onHostLoaded runs, update commands change nothing and the loading text stays.
        if (!hostLoaded) return;
        String homeId = YoHost.getInstance().getModel().getLocationManager().resolveHomeId();
        LocationInfo info = LocationInfoCollection.getOrNull(homeId);
        String text = info == null ? FeatureFlags.get("Location unknown") : info.formatTitle();
        // A null home id skips the cache lookup, and with no cached current weather the text is
        // the location title alone.
        JsonObject json = homeId == null ? null : WeatherManager.getCache().get(homeId, WeatherRequest.CURRENT);
        if (json != null) {
            CurrentWeather current = new CurrentWeather();
            current.apply(json);
            float temperature = current.weather.temperature.getValue();
            // A NaN temperature is left out; otherwise the formatted value goes before the title,
            // with two spaces between them.
            if (!Float.isNaN(temperature)) text = SettingsStore.formatValue("temperature", temperature, true) + "  " + text;
        }
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, build(text));
    }

    private android.app.Notification build(String text) {
        return new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_app_transparent)
                .setContentTitle(FeatureFlags.getAppName())
                .setContentText(text)
                .setOngoing(true)
                .build();
    }
}
