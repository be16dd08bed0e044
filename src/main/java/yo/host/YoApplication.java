/*
 * Starts the host as the process starts and hands it its model, passes configuration changes on to
 * the host, and gives WorkManager its configuration through the Provider interface.
 */
package yo.host;

import android.app.Application;
import android.content.res.Configuration;

import androidx.work.Configuration.Provider;

import app.host.YoHost;
import loading.SettingsFlags;

/** The app's Application: it starts the host and gives it its model. */
public class YoApplication extends Application implements Provider {
    @Override
    public void onCreate() {
        super.onCreate();
        YoHost.start(this);
        YoHost.getInstance().setModel(new SettingsFlags());
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        YoHost.getInstance().onConfigurationChanged(configuration);
    }

    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        // A default configuration, which WorkManager reads when it initializes itself on demand
        // through this Provider.
        return new androidx.work.Configuration.Builder().build();
    }
}
