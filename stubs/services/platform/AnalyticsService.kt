package platform

import android.util.Log

/**
 * Stand-in for the analytics service, which can't be had here: it writes each event and user
 * property to the Android log and sends nothing.
 */
class AnalyticsService : AnalyticsBackend {
    override fun logEvent(name: String, params: Map<String, String>?) {
        Log.i("Analytics", "event $name ${params ?: ""}")
    }

    override fun setUserProperty(name: String, value: String) {
        Log.i("Analytics", "user property $name=$value")
    }
}
