package widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import yo.lib.mp.model.weather.WeatherManager;

/** Has the home-screen widgets drawn again whenever new weather comes in. */
public class WidgetUpdater {
    private final Context context;

    public WidgetUpdater(Context context) {
        this.context = context;
    }

    public void start() {
        WeatherManager.onWeatherTaskFinish.add(e -> requestUpdate(context));
    }

    /** Asks the app's widget providers to draw their widgets again. */
    public static void requestUpdate(Context context) {
        // setPackage keeps the broadcast within this app, so only this app's widget providers
        // receive it.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName()));
    }
}
