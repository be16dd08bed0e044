package lifecycle

import app.host.ActivityLifecycleTracker
import app.host.YoHost

/** The app's place in the activity lifecycle, as the host's tracker counts it. */
object AppLifecycle {
    /** True while one of the app's activities is resumed. */
    fun isForeground(): Boolean = YoHost.getInstance().activityCallbacks.state == ActivityLifecycleTracker.STATE_FOREGROUND
}
