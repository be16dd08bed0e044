/*
 * Fetches a place's info from the location server on a WorkManager thread and stores it through
 * the host once the host's model has loaded. start queues one network-bound request per place.
 * doWork downloads and parses the answer on the worker thread, then posts the store to the main
 * thread, where the landscape already chosen for the place is carried over.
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
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.server.LocationServer

/**
 * Downloads a place's info from the location server in the background, when its digest changed
 * or it is missing, and puts it in the collection and the saved locations on the main thread.
 */
class DownloadLocationInfoWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // Without an id there is nothing to fetch and a retry cannot help, so the work fails at
        // once.
        val id = inputData.getString(KEY_ID) ?: return Result.failure()
        Logger.log("DownloadLocationInfoWorker: $id, ${inputData.getString(KEY_REASON)}")
        val params = LocationServer.paramsProvider?.getParams() ?: ""
        val text = try {
            // The id and the client parameters are both URL-encoded; with no params provider the
            // cid parameter is empty.
            val connection = URL(LocationServer.url + "location?id=" + URLEncoder.encode(id, "UTF-8") + "&cid=" + URLEncoder.encode(params, "UTF-8"))
                .openConnection() as HttpURLConnection
            // An answer of 400 or higher fails without a retry, while an IOException from
            // connecting or reading makes WorkManager retry.
            if (connection.responseCode >= 400) return Result.failure()
            connection.inputStream.use { String(it.readBytes()) }
        } catch (e: IOException) {
            return Result.retry()
        }
        val info = LocationInfo.parseJsonString(text)
        // Success is returned once the store is posted, not after it has run, so the model load
        // and the save may finish later.
        AppContext.get().mainThread.post {
            YoHost.getInstance().startModelLoad {
                // the landscape the user chose for the place stays
                LocationInfoCollection.getOrNull(info.id)?.findLandscapeId()?.let { info.setLandscapeId(it) }
                LocationInfoCollection.put(info)
                LocationInfoCollection.apply()
                YoHost.getInstance().model.locationManager.repository.save()
            }
        }
        return Result.success()
    }

    companion object {
        private const val KEY_ID = "locationId"
        private const val KEY_REASON = "reason"

        @JvmStatic
        fun start(locationId: String, reason: String) {
            // With REPLACE, a new start for a place that still has a request pending cancels that
            // request, so one download per place stays queued.
            val data = Data.Builder().putString(KEY_ID, locationId).putString(KEY_REASON, reason).build()
            val request = OneTimeWorkRequest.Builder(DownloadLocationInfoWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(data)
                .build()
            WorkManager.getInstance(AppContext.get().context)
                .enqueueUniqueWork("location_info/$locationId", ExistingWorkPolicy.REPLACE, request)
        }
    }
}
