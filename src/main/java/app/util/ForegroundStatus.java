/*
 * Singleton that reports whether the app is in the foreground by asking AppLifecycle.INSTANCE.
 */
package app.util;

import lifecycle.AppLifecycle;

public final class ForegroundStatus {
    public static final ForegroundStatus INSTANCE = new ForegroundStatus();

    private ForegroundStatus() {
    }

    public final boolean isForeground() {
        return AppLifecycle.INSTANCE.isForeground();
    }
}
