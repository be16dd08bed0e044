package yo.lib.mp.model.location

import android.location.Location
import android.location.LocationListener
import android.os.Looper
import core.Dispatcher
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import yo.lib.mp.model.server.LocationServer

/**
 * Finds the place the device is at: its position from the monitor's location service (Android's
 * location manager: the newest last known fix, else the next fix of an enabled provider), then the
 * place there from the location server (GET <url>location?lat=<latitude>&lon=<longitude>&cid=<params>).
 * Finishes with [locationInfo], or with an error when there is no position or no answer.
 */
class GeoLocationRequestTask(private val monitor: GeoLocationMonitor) : Task() {
    var locationInfo: LocationInfo? = null
        private set

    /** A fast detection takes the last known position only: with none, it finishes at once with an error. */
    var fastDetection = false

    override fun doStart() {
        // Without a service or its manager there is no position to find.
        val locationManager = monitor.locationService?.locationManager
        if (locationManager == null) {
            errorFinish(RsError("error", "No location service"))
            return
        }
        try {
            val providers = locationManager.getProviders(true)
            // The newest fix of all enabled providers by its time, however old it is.
            val last = providers.mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time }
            if (last != null) {
                findPlace(last)
                return
            }
            // The first enabled provider, in the order the location manager lists them.
            val provider = providers.firstOrNull()
            // A fast detection fails here even when a provider is on and could give a fix.
            if (fastDetection) {
                errorFinish(RsError("error", "No last known location"))
                return
            }
            if (provider == null) {
                errorFinish(RsError("error", "Location is off"))
                return
            }
            // minTime 0 and minDistance 0 ask for the very next fix. Callbacks come on the main
            // looper.
            locationManager.requestLocationUpdates(provider, 0L, 0f, object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    // The listener removes itself, so only one fix is taken.
                    locationManager.removeUpdates(this)
                    // If the task finished while waiting, the fix is ignored.
                    if (isRunning) findPlace(location)
                }
            }, Looper.getMainLooper())
        } catch (e: SecurityException) {
            // A missing location permission makes the location manager throw SecurityException,
            // which becomes the task's error.
            errorFinish(RsError("error", "No location permission", e.toString()))
        }
    }

    private fun findPlace(position: Location) {
        // With no params provider, cid is sent empty.
        val params = LocationServer.paramsProvider?.getParams() ?: ""
        // The coordinates go as Double text, such as "lat=51.5&lon=-0.12". Only cid is
        // URL-encoded.
        val url = LocationServer.url + "location?lat=" + position.latitude + "&lon=" + position.longitude +
            "&cid=" + URLEncoder.encode(params, "UTF-8")
        Dispatcher.thread.post {
            var info: LocationInfo? = null
            var error: RsError? = null
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                // 15 s each for the connection and for the read.
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                val code = connection.responseCode
                // Any code below 400 counts as an answer and its body is parsed. A broken body
                // throws and becomes the error below.
                if (code < 400) {
                    info = LocationInfo.parseJsonString(connection.inputStream.use { String(it.readBytes()) })
                } else {
                    error = RsError("error", "Location error", "HTTP $code")
                }
            } catch (e: Exception) {
                error = RsError("error", "Location error", e.toString())
            }
            // The result goes back to the task's thread, where it finishes.
            threadController.post {
                // If the task finished meanwhile, the place found is dropped.
                if (isFinished) return@post
                locationInfo = info
                if (error != null) errorFinish(error) else done()
            }
        }
    }
}
