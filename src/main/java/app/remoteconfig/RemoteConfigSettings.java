package app.remoteconfig;

import platform.RemoteConfigManager;
import rs.lib.mp.event.Signal;
import rs.lib.mp.task.Task;

/**
 * The remote configuration as the app reads it: started by the host, it loads the defaults and
 * fetches the values (RemoteConfigTask), then makes them active and tells onChange.
 */
public class RemoteConfigSettings {
    public static boolean verbose = false;

    /** Set when the app was updated: the next fetch is not waited for. */
    private static boolean immediate = false;

    public final RemoteConfigManager manager;
    public final Signal<Object> onChange = new Signal<>();

    public RemoteConfigSettings(RemoteConfigManager manager) {
        this.manager = manager;
    }

    public static void onVersionChanged() {
        // Static, so it applies to every instance until the next task finishes.
        immediate = true;
    }

    public static boolean isImmediate() {
        return immediate;
    }

    public void start() {
        RemoteConfigTask task = new RemoteConfigTask(this);
        task.onFinishSignal.add(e -> {
            // Cleared after the task finishes, so later fetches may be waited for again.
            immediate = false;
            // Activated before onChange, so listeners read the new values.
            manager.setActive(true);
            onChange.dispatch(null);
        });
        task.start();
    }

    /** Whether values are fetched from the service; without it only the defaults apply. */
    public boolean isEnabled() {
        return true;
    }

    public Task createTask() {
        return manager.fetch();
    }

    public boolean getBoolean(String key) {
        return manager.getBoolean(key);
    }

    public long getLong(String key) {
        return manager.getLong(key);
    }

    /** The parallax strength of photo landscapes, 1 for the full tilt. */
    public float getParallaxStrength() {
        // Percent to a fraction: 75 gives 0.75.
        return manager.getLong("photo_landscape_parallax_percent") / 100f;
    }

    /**
     * The time after which the weather part ("current" or "forecast") is refreshed while the window
     * shows, in ms; -1 when it is not refreshed.
     */
    public long getIntervalMs(String part) {
        long sec = manager.getLong(part + "_weather_refresh_interval_sec");
        // Any negative value means no refresh; 300 s gives 300000 ms.
        return sec < 0 ? -1L : sec * 1000L;
    }

    public int getInt(String key) {
        // The narrowing cast keeps only the low 32 bits of values outside the int range.
        return (int) manager.getLong(key);
    }

    /** The internet-locked mode: the app makes no weather requests of its own. */
    public boolean isInternetLocked() {
        return manager.getBoolean("internet_locked");
    }

    public boolean isLogCaptureDisabled() {
        return manager.getBoolean("log_capture_disabled");
    }

    public boolean isAggressiveBackgroundDownloadAllowed() {
        return manager.getBoolean("aggressive_background_download_allowed");
    }
}
