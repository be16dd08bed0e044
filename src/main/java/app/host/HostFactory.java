/*
 * Each method builds a new object for one platform service and returns it under its declared type.
 * Nothing is cached, so every call gives a fresh instance. The class is public and not final, so a
 * subclass can override any method to supply another implementation.
 */
package app.host;

import android.app.Activity;
import android.content.Context;

import controller.ActivityController;
import geo.LocationService;
import platform.AnalyticsBackend;
import platform.AnalyticsService;
import platform.CrashReportingBackend;
import platform.ErrorBackend;
import platform.PlatformSupport;
import platform.RemoteConfigManager;
import platform.RemoteConfigService;

/** Makes the platform services the host runs on. */
public class HostFactory {
    public AnalyticsBackend createAnalyticsBackend() {
        return new AnalyticsService();
    }

    public ErrorBackend createErrorBackend() {
        return new CrashReportingBackend();
    }

    public ActivityController createActivityController(Activity activity) {
        return new ActivityController(activity);
    }

    public PlatformSupport createPlatformSupport() {
        return new PlatformSupport();
    }

    public RemoteConfigManager createRemoteConfigManager() {
        return new RemoteConfigService();
    }

    /**
     * The context and id go straight to the LocationService constructor; nothing is checked or
     * kept here.
     */
    public LocationService createLocationService(Context context, String id) {
        return new LocationService(context, id);
    }
}
