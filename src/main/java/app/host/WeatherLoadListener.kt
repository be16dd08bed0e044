/*
 * Listens for finished weather load tasks from WeatherManager once register is called. A
 * successful "current" load does three things. It adjusts the GMT correction from the server's
 * clock. It compares the location and city digests in the response with the cached server info and
 * starts a location-info download on mismatch. It then updates the first-home weather providers. A
 * "forecast" load only updates the providers. All of this runs inside the listener callback, in
 * that order.
 */
package app.host

import android.content.pm.PackageManager
import core.Dispatcher
import core.ErrorReporter
import core.Logger
import kotlin.math.floor
import kotlin.math.roundToInt
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.TaskEvent
import text.StringUtils
import time.TimeUtils
import yo.host.work.DownloadLocationInfoWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.weather.WeatherDownloadTask
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager

class WeatherLoadListener {
    /**
     * Skips tasks that failed, were cancelled or have no download task. Only the exact request ids
     * "current" and "forecast" are handled.
     */
    private val weatherLoadListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            val task = (value as TaskEvent).task as WeatherLoadTask
            val request = task.request
            if (task.error != null || task.isCancelled) return
            val downloadTask = task.downloadTask ?: return

            if ("current" == request.requestId) {
                handleCurrentWeather(downloadTask)
            }
            if ("forecast" == request.requestId) {
                handleForecastWeather(downloadTask)
            }
        }
    }

    /**
     * A null or empty digest is skipped, and a matching digest does nothing. A mismatch logs both
     * values and starts a download of that location's info.
     */
    private fun checkLocationDigest(id: String, digest: String?) {
        if (digest == null || "" == digest) return

        val info = LocationInfoCollection.get(id)
        val serverInfo = info.serverInfo
        if (StringUtils.areEqual(serverInfo.digest, digest)) return

        Logger.log("Location digest mismatch digest=" + digest + ", serverInfo.digest=" + serverInfo.digest);
        DownloadLocationInfoWorker.start(id, "newDigestReceivedWithWeather");
    }

    private fun checkCityDigest(task: WeatherDownloadTask) {
        // checkNotNull makes a missing response body throw IllegalStateException.
        val json = checkNotNull(task.json?.let { JsonUtil.toJsonObject(it) })
        val request = task.request
        val resolvedId = request.locationId
        val info = LocationInfoCollection.getOrNull(resolvedId)
        // Without cached info, the digests cannot be compared, so the error is reported and a full
        // info download is started instead.
        if (info == null) {
            ErrorReporter.apply {
                setKey("id", request.locationId)
                setKey("resolvedId", resolvedId)
                report(IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"))
            }
            DownloadLocationInfoWorker.start(resolvedId, "checkDigestChange")
            return
        }
        val serverInfo = info.serverInfo
        run {
            // check location digest
            checkLocationDigest(resolvedId, JsonUtil.getString(JsonUtil.findObject(json, "location/digest"), "value"))
        }
        // Only districts carry a separate city digest, which is checked against the city's own
        // info.
        if (!serverInfo.isDistrict) return
        val cityId = serverInfo.cityId ?: error("cityId missing")
        val cityDigest = JsonUtil.getString(JsonUtil.findObject(json, "location/cityDigest"), "value")
        if (cityDigest != null) {
            checkLocationDigest(cityId, cityDigest)
            return
        }
        // Resolving the app version only enriches the error report; if lookup fails, "?" is used
        // instead.
        val versionName = try {
            val context = YoHost.getInstance().getContext()
            context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName
        } catch (e2: PackageManager.NameNotFoundException) {
            Logger.error(e2)
            "?"
        }
        ErrorReporter.apply {
            setKey("cityId", cityId)
            setKey("resolvedId", resolvedId)
            setKey("version", versionName)
            report(IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"))
        }
        DownloadLocationInfoWorker.start(cityId, "checkDigestChange")

    }

    private fun handleCurrentWeather(task: WeatherDownloadTask) {
        syncServerTime(task)
        checkCityDigest(task)
        updateFirstHomeProvider("current", task)
    }

    private fun handleForecastWeather(task: WeatherDownloadTask) {
        updateFirstHomeProvider("forecast", task)
    }

    /**
     * Acts only when a fixed home exists, the task is for the resolved home, and the home matches
     * the first-home id that the providers were created for.
     */
    private fun updateFirstHomeProvider(tag: String, task: WeatherDownloadTask) {
        val manager = YoHost.getInstance().getModel().getLocationManager()
        if (manager.fixedHomeId == null) return

        val homeId = manager.resolveHomeId()
        // This hard-coded id is reported as an error and skipped.
        if ("2640729" == homeId) {
            ErrorReporter.report(IllegalStateException("Oxford unexpected"))
            return
        }
        if (!StringUtils.areEqual(task.request.locationId, homeId)) return

        var firstHomeWeatherProviders = WeatherManager.firstHomeWeatherProviders
        // Created lazily for the home; if creation still yields null, nothing is updated.
        if (firstHomeWeatherProviders == null) {
            firstHomeWeatherProviders = WeatherManager.createFirstHomeWeatherProviders(homeId)
        }
        if (firstHomeWeatherProviders == null) return

        val firstHomeId = firstHomeWeatherProviders.firstHomeId
        if (homeId != firstHomeId) {
            Logger.log("firstHomeId mismatch, skipped, homeId=" + homeId + ", firstHomeId=" + firstHomeId)
            return
        }

        val info = LocationInfoCollection.get(homeId)
        val serverInfo = info.serverInfo
        var serverProviderId = serverInfo.getProviderId(tag)

        // A server provider equal to the default is stored as null rather than as an explicit id.
        if (WeatherManager.getDefaultProviderId(tag) == serverProviderId) {
            Logger.log("serverProviderId is the default one, serverProviderId reset to null")
            serverProviderId = null
        }

        firstHomeWeatherProviders.setProvider(tag, serverProviderId)
        WeatherManager.apply();

    }

    private fun syncServerTime(task: WeatherDownloadTask) {
        if (!task.isSuccess) {
            return
        }
        val json = checkNotNull(task.json?.let { JsonUtil.toJsonObject(it) })
        // Asserts that the current thread belongs to the current dispatcher before the shared time
        // correction is changed.
        Dispatcher.getCurrent().assertThread()

        val localGmt = System.currentTimeMillis()
        val serverGmt = TimeUtils.parseTime(JsonUtil.getString(json, "serverTime"))
        if (TimeUtils.isNaN(serverGmt)) {
            ErrorReporter.apply {
                setKey("json", JsonUtil.stringify(json))
                report(IllegalStateException("serverTime is NaN"))
            }
            return
        }
        // minute difference between server and local clock, rounded to a multiple of 30
        val dif30 = ((floor(serverGmt / 60000.0).toLong() - floor(localGmt / 60000.0).toLong()).toInt() / 30F).roundToInt()
        val dif = dif30 * 30
        // When the correction is unchanged, nothing is logged or saved.
        if (TimeUtils.getGmtCorrectionMinutes() == dif) return
        Logger.info(
            "Significant GMT difference between this computer and Brightcast server.\n"
                + "delta: $dif min, gmt correction: $dif min\n"
                + "serverGmt=$serverGmt\nlocalGmt=$localGmt"
        )
        // Stored in both the runtime TimeUtils and GeneralOptions, and then the options are
        // applied.
        TimeUtils.setGmtCorrectionMinutes(dif)
        GeneralOptions.setGmtCorrectionMinutes(dif)
        YoModel.options.apply()
    }

    /**
     * Adds the listener on every call and never removes it, so it should be called once.
     */
    fun register() {
        WeatherManager.onWeatherTaskFinish.add(weatherLoadListener)
    }
}
