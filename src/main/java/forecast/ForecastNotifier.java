package forecast;

import android.content.Context;

import yo.notification.rain.WeatherUpdateWorker;

/** The temperature-change notices: the "temperature_change_check" work keeps the home's weather updated. */
public class ForecastNotifier {
    private final Context context;

    public ForecastNotifier(Context context) {
        this.context = context;
    }

    public void start() {
        // Each call schedules the weather update again under the same name.
        WeatherUpdateWorker.schedule(context, "temperature_change_check");
    }
}
