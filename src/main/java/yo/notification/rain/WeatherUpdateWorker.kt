/*
 * Runs as a WorkManager periodic job. schedule enqueues it hourly under a unique name and requires
 * a network connection. Each run loads the home's current weather and forecast through
 * WeatherDownloadWorker, and cancel removes the job by its default name.
 */
package yo.notification.rain

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import yo.host.work.WeatherDownloadWorker
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.weather.WeatherRequest

/** Updates the home's current weather and forecast every hour, for the weather alerts. */
class WeatherUpdateWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val requests = listOf(WeatherRequest(LocationId.HOME, WeatherRequest.CURRENT), WeatherRequest(LocationId.HOME, WeatherRequest.FORECAST))
        // A failed load asks WorkManager to retry this run with backoff instead of waiting for the
        // next hour.
        return if (WeatherDownloadWorker.loadWeather(requests)) Result.success() else Result.retry()
    }

    companion object {
        private const val NAME = "weather_update"

        /** Schedules the hourly update under a unique name, keeping one that is scheduled. */
        @JvmStatic
        @JvmOverloads
        fun schedule(context: Context, uniqueName: String = NAME) {
            val request = PeriodicWorkRequest.Builder(WeatherUpdateWorker::class.java, 1, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP leaves an already enqueued job and its timing as they are, so repeated schedule
            // calls do not restart the hour.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(uniqueName, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        @JvmStatic
        fun cancel(context: Context) {
            // This cancels only the job under the default name; a job scheduled under another
            // uniqueName stays.
            WorkManager.getInstance(context).cancelUniqueWork(NAME)
        }
    }
}
