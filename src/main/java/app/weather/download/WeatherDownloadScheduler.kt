/*
 * Keeps WorkManager background weather downloads in line with what the app needs. Each listener
 * added by subscribe reruns updateWorkRequests, which builds the needed location/request pairs
 * from the host's ready and wallpaper state and from the widgets. It then cancels unfinished work
 * tagged weather_download that no needed pair owns, and enqueues a worker per pair when URL
 * opening and the download policy allow it. When remote config clears enabled, all such unfinished
 * work is cancelled instead.
 */
package app.weather.download

import android.annotation.TargetApi
import android.os.Build
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.widget.WeatherWidgetInfo
import app.util.UrlOpener
import java.util.UUID
import app.host.YoHost
import app.host.DownloadPolicy
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import core.ErrorReporter
import core.Logger
import yo.host.work.WeatherDownloadWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.ForecastSettings

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class WeatherDownloadScheduler {
    private val ongoingNotificationListener: EventListener<Any> = EventListener {
        Logger.log("onOngoingNotificationSwitch(), b=" + YoHost.getInstance().isReady)
        updateWorkRequests()
    }

    private val wallpaperListener: EventListener<Any> = EventListener {
        Logger.log("onWallpaperInstalledSwitch(), b=" + YoHost.getInstance().hasPendingRequests())
        updateWorkRequests()
    }

    private val widgetListener: EventListener<Any> = EventListener {
        Logger.log("onWidgetInfosChange()")
        updateWorkRequests()
    }

    private val settingsListener: EventListener<Any> = EventListener {
        val statsManager = YoHost.getInstance().remoteConfigSettings
        // Downloads are off only when remote config both allows aggressive background download and
        // sets the named flag; any other combination turns them back on.
        enabled = !(statsManager.isAggressiveBackgroundDownloadAllowed() && statsManager.getBoolean("disable_job_controller_if_aggressive_background_download_allowed"))
        updateWorkRequests()
    }

    private val optionsListener: EventListener<Event> = EventListener {
        updateWorkRequests()
    }

    /** Downloads are scheduled only while the policy allows them; its state changes schedule again. */
    private val downloadPolicy = DownloadPolicy()

    private val downloadPolicyListener: EventListener<Any> = EventListener {
        updateWorkRequests()
    }

    private var enabled = true
    private var forecastNeeded = false
    private var currentNeeded = false

    /**
     * Both flags are false until the first enabled pass.
     */
    val isForecastNeeded: Boolean
        get() {
            return forecastNeeded
        }

    val isCurrentNeeded: Boolean
        get() {
            return currentNeeded
        }

    /**
     * Requests are rebuilt once before any listener is added, so the current state applies even if
     * no event fires; the policy is subscribed before its state listener is added.
     */
    fun subscribe() {
        updateWorkRequests()
        val model = YoHost.getInstance().model
        YoHost.getInstance().notificationManager.onChange.addListener(ongoingNotificationListener)
        YoHost.getInstance().idleSignal.add(wallpaperListener)
        model.widgetStore.onChange.add(widgetListener)
        YoHost.getInstance().remoteConfigSettings.onChange.add(settingsListener)
        YoModel.options.onChange.addListener(optionsListener)
        downloadPolicy.subscribe()
        downloadPolicy.stateEvent.add(downloadPolicyListener)
    }

    private fun updateWorkRequests() {
        val workManager = WorkManager.getInstance(YoHost.getInstance().context)
        val locationManager: LocationManager = YoHost.getInstance().model.locationManager
        // Queried once; the disabled path and the later cancel pass both read this same result,
        // and each get() blocks until WorkManager answers.
        val matching = workManager.getWorkInfosByTag("weather_download")
        // When disabled, all unfinished work, running or enqueued, is cancelled. The needed flags
        // keep their previous values.
        if (!enabled) {
            val infos: Collection<WorkInfo> = matching.get()
            for (info in infos) {
                if (!info.state.isFinished) {
                    workManager.cancelWorkById(info.id)
                }
            }
            return
        }
        val model = YoHost.getInstance().model
        val map: HashMap<String, DownloadRequest> = HashMap<String, DownloadRequest>()
        val hostReadyState: Boolean = YoHost.getInstance().isReady
        val wallpaperHasPending: Boolean = YoHost.getInstance().hasPendingRequests()
        currentNeeded = false
        forecastNeeded = false
        if (hostReadyState || wallpaperHasPending) {
            val clientItem: String
            // A pending wallpaper request wins over the ready host as the client label; the
            // throwing branch can't be reached, as the enclosing if needs one of the two.
            clientItem = if (wallpaperHasPending) {
                "wallpaper"
            } else if (hostReadyState) {
                "notification"
            } else {
                throw IllegalStateException("Unexpected clientItem")
            }
            currentNeeded = true
            val homeDownloadRequest = DownloadRequest(locationManager.resolveHomeId(), "current", clientItem)
            map[homeDownloadRequest.key] = homeDownloadRequest
            if (ForecastSettings.isForecastEnabled()) {
                forecastNeeded = true
                val homeForecastDownloadRequest = DownloadRequest(locationManager.resolveHomeId(), "forecast", clientItem)
                map[homeForecastDownloadRequest.key] = homeForecastDownloadRequest
            }
        }
        val infos: Collection<WeatherWidgetInfo> = model.widgetStore.widgetInfos
        for (info in infos) {
            // Only a widget bound to the literal "#home" sets the needed flags; other widgets
            // still get requests.
            val isHome: Boolean = "#home" == info.locationId
            if (isHome) {
                currentNeeded = true
            }
            val locationId: String? = locationManager.resolveId(LocationId.normalizeId(info.locationId))
            checkNotNull(locationId)
            // getOrElse keeps a request already in the map, so a widget on the home location
            // doesn't replace its label. E.g. host ready, forecast on, home and a layout-3 widget
            // both resolving to X: the map holds X/current and X/forecast, both labeled
            // notification.
            val downloadRequest: DownloadRequest = map.getOrElse("$locationId/current") { DownloadRequest(locationId, "current", "widget") }
            map[downloadRequest.key] = downloadRequest
            // Layouts 3 and 6 also need a forecast download.
            if (info.layoutId == 3 || info.layoutId == 6) {
                if (isHome) {
                    forecastNeeded = true
                }
                val forecastRequest: DownloadRequest = map.getOrElse("$locationId/forecast") { DownloadRequest(locationId, "forecast", "widget") }
                map[forecastRequest.key] = forecastRequest
            }
        }
        val workIds: MutableSet<UUID> = LinkedHashSet<UUID>()
        // Collects the ids of existing unique work for every needed pair, whether enqueued,
        // running or finished, so none of it is cancelled below.
        for ((_, downloadRequest) in map.entries) {
            val tag: String = WeatherDownloadWorker.uniqueName(downloadRequest.locationId, downloadRequest.requestId)
                val work: List<WorkInfo> = workManager.getWorkInfosForUniqueWork(tag).get()
                for (info in work) {
                    val id: UUID = info.id
                    workIds.add(id)
                }

        }
        for (info in matching.get()) {
            // This cancellation runs even when the checks below prevent new downloads.
            if (!workIds.contains(info.id) && !info.state.isFinished) {
                workManager.cancelWorkById(info.id)
                Logger.log("work cancelled $info")
            }
        }
        if (!UrlOpener.enabled) {
            return;
        }
        if (!downloadPolicy.canDownload()) {
            return
        }
        for ((_, downloadRequest) in map.entries) {
            // A pair whose location has no LocationInfo is reported, with its three fields as
            // error keys, and skipped; the other pairs still enqueue.
            if (LocationInfoCollection.getOrNull(downloadRequest.locationId) == null) {
                ErrorReporter.setKey("locationId", downloadRequest.locationId)
                ErrorReporter.setKey("clientItem", downloadRequest.clientItem)
                ErrorReporter.setKey("requestId", downloadRequest.requestId)
                ErrorReporter.report(IllegalStateException("info not found, background download skipped"))
                continue
            }
            WeatherDownloadWorker.enqueue(downloadRequest.locationId, downloadRequest.requestId, downloadRequest.clientItem)
        }
    }

    /**
     * The "locationId/requestId" key merges home and widget requests for the same location and
     * kind into one map entry.
     */
    private class DownloadRequest(val locationId: String, val requestId: String, val clientItem: String) {
        val key: String
            get() {
                return "$locationId/$requestId"
            }
    }
}
