/*
 * Loads a location's weather on a WorkManager thread through the app's weather manager. enqueue
 * queues one network-bound request per location and request id. doWork passes that request to
 * loadWeather, which starts the loads on the main thread after the model has loaded and blocks the
 * worker thread until they finish or two minutes pass. A failed or timed-out load makes
 * WorkManager retry.
 */
package yo.host.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.host.YoHost
import core.AppContext
import core.Logger
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest

/**
 * Downloads the weather of a location in the background, for a client ("wallpaper",
 * "notification" or "widget"), once the model has loaded; the load runs on the main thread.
 */
class WeatherDownloadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // A missing location or request id fails without a retry; the client is only logged.
        val locationId = inputData.getString(KEY_LOCATION) ?: return Result.failure()
        val requestId = inputData.getString(KEY_REQUEST) ?: return Result.failure()
        Logger.log("WeatherDownloadWorker: $requestId of $locationId for ${inputData.getString(KEY_CLIENT)}")
        return if (loadWeather(listOf(WeatherRequest(locationId, requestId)))) Result.success() else Result.retry()
    }

    companion object {
        private const val TAG = "weather_download"
        private const val KEY_LOCATION = "locationId"
        private const val KEY_REQUEST = "requestId"
        private const val KEY_CLIENT = "clientItem"

        @JvmStatic
        fun uniqueName(locationId: String, requestId: String): String = "$TAG/$locationId/$requestId"

        @JvmStatic
        fun enqueue(locationId: String, requestId: String, clientItem: String) {
            val data = Data.Builder().putString(KEY_LOCATION, locationId).putString(KEY_REQUEST, requestId)
                .putString(KEY_CLIENT, clientItem).build()
            val request = OneTimeWorkRequest.Builder(WeatherDownloadWorker::class.java)
                .addTag(TAG)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(data)
                .build()
            WorkManager.getInstance(AppContext.get().context)
                .enqueueUniqueWork(uniqueName(locationId, requestId), ExistingWorkPolicy.KEEP, request)
        }

        /**
         * Loads the weather of each request through the weather manager, on the main thread once
         * the model has loaded, and waits for all of them; true when each succeeded.
         */
        fun loadWeather(requests: List<WeatherRequest>): Boolean {
            // One count per request: each request counts down once, either at an unresolved id or
            // when its task finishes. An empty list gives a count of zero, so await returns true
            // at once.
            val latch = CountDownLatch(requests.size)
            // The main thread writes this and the waiting worker thread reads it; any single
            // failure turns it false, and nothing sets it true again.
            val success = AtomicBoolean(true)
            AppContext.get().mainThread.post {
                YoHost.getInstance().startModelLoad {
                    for (request in requests) {
                        // An id that the location manager cannot resolve counts as a failure but
                        // does not stop the remaining requests.
                        val id = YoHost.getInstance().model.locationManager.resolveId(LocationId.normalizeId(request.locationId))
                        if (id == null) {
                            success.set(false)
                            latch.countDown()
                            continue
                        }
                        val task = WeatherManager.load(WeatherRequest(id, request.requestId))
                        task.onFinishSignal.add {
                            if (!task.isSuccess) success.set(false)
                            latch.countDown()
                        }
                    }
                }
            }
            // With two requests, one succeeding and one failing, the latch reaches zero, so await
            // returns true, but success is false and the worker retries. If the model load or a
            // task takes more than two minutes, await returns false and the result is false as
            // well.
            return latch.await(2, TimeUnit.MINUTES) && success.get()
        }
    }
}
