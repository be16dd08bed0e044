/*
 * The request URL is built when the task starts. The blocking HTTP GET and the JSON parse then run
 * on Dispatcher.thread, and the outcome is posted back through threadController. A response below
 * 400 sets json and calls done. A status of 400 or more, or any exception, becomes an RsError
 * passed to errorFinish.
 */
package yo.lib.mp.model.weather

import core.Dispatcher
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.Task
import time.TimeUtils
import yo.lib.mp.model.server.YoServer

/**
 * Downloads weather from the weather server on the dispatcher thread and finishes on the thread it
 * was made on, with the server's [json] or an error. The request is
 * GET <weather server>weather?location=<id>&request=<current|forecast>&time=<now, ISO 8601>,
 * with &provider=<id> when a provider is chosen for the request.
 */
class WeatherDownloadTask(val request: WeatherRequest, private val providerId: String?) : Task() {
    var json: JsonObject? = null
        private set

    override fun doStart() {
        setName(request.toString())
        // The time parameter is the moment the task starts. The location and provider are
        // URL-encoded; the request id is inserted as is.
        val url = YoServer.weatherUrl + "weather?location=" + URLEncoder.encode(request.locationId, "UTF-8") +
            "&request=" + request.requestId + "&time=" + TimeUtils.formatTime(TimeUtils.now()) +
            if (providerId != null) "&provider=" + URLEncoder.encode(providerId, "UTF-8") else ""
        Dispatcher.thread.post {
            var result: JsonObject? = null
            var error: RsError? = null
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                val code = connection.responseCode
                // Error statuses carry their body on errorStream. A null stream gives empty text.
                val stream = if (code < 400) connection.inputStream else connection.errorStream
                val text = stream?.use { String(it.readBytes()) } ?: ""
                if (code < 400) {
                    result = JsonUtil.parseObject(text)
                } else {
                    // runCatching turns an error body that does not parse into a null message, so
                    // the error still reports the HTTP code, for example "HTTP 503".
                    val message = runCatching { JsonUtil.getString(JsonUtil.parseObject(text), "error") }.getOrNull()
                    error = RsError("error", "Update error", "HTTP $code" + if (message != null) ", $message" else "")
                }
            } catch (e: Exception) {
                error = RsError("error", "Update error", e.toString())
            }
            threadController.post {
                // If the task already finished while the download ran, the late result is dropped
                // rather than finishing the task twice.
                if (isFinished) return@post
                json = result
                if (error != null) errorFinish(error) else done()
            }
        }
    }
}
