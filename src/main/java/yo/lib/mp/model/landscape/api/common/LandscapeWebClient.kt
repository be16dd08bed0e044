/*
 * Wraps a Retrofit service for the landscape API behind blocking calls that fetch a landscape's
 * info, send a like or dislike, and fetch the showcase. The constructor builds the service once.
 * Every later call executes synchronously on the caller's thread, and any HTTP error or thrown
 * exception becomes a null return.
 */
package yo.lib.mp.model.landscape.api.common

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import http.HttpClientFactory
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import retrofit2.Retrofit
import core.ErrorReporter
import core.Logger
import yo.lib.mp.model.landscape.ServerLandscapeInfo
import yo.lib.mp.model.landscape.ServerShowcase
import yo.lib.mp.model.server.YoServer

private const val LOG_TAG = "LandscapeWebClient"

class LandscapeWebClient {
    private val webService: LandscapeWebService

    init {
        // Unknown keys are ignored and parsing is lenient, so extra server fields do not make
        // deserialization fail.
        val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }
        // Retrofit resolves endpoint paths against this base, and the trailing slash makes them
        // append after api/ rather than replace it.
        val retrofit = Retrofit.Builder()
            .baseUrl(YoServer.landscapeUrl + "api/")
            .addConverterFactory(json.asConverterFactory(MediaType.get("application/json")))
            .client(HttpClientFactory.create())
            .build()
        this.webService = retrofit.create(LandscapeWebService::class.java)
    }

    fun dislike(shortId: String): ServerLandscapeInfo? {
        Logger.debug(LOG_TAG, "dislike: $shortId")
        // Like and dislike send the client id along with the short id, while getInfo sends only
        // the short id.
        val call = this.webService.postDislike(YoServer.clientId, shortId)
        try {
            val response = call.execute()
            Logger.debug(LOG_TAG, "dislike: resp code=${response.code()}")
            if (response.isSuccessful()) {
                // A successful response can still have a null body, which is passed through as the
                // result.
                return response.body()
            }
        } catch (e: SecurityException) {
            // A SecurityException is reported as an error, while any other exception is only
            // logged; both paths end in null.
            ErrorReporter.report(e)
        } catch (e: Exception) {
            Logger.debug(LOG_TAG, "getInfo: error $e")
        }
        return null
    }

    fun getInfo(shortId: String): ServerLandscapeInfo? {
        Logger.debug(LOG_TAG, "getInfo: $shortId")
        val call = this.webService.getInfo(shortId)
        try {
            val response = call.execute()
            Logger.debug(LOG_TAG, "getInfo: resp code=${response.code()}")
            if (response.isSuccessful()) {
                return response.body()
            }
        } catch (e: SecurityException) {
            ErrorReporter.report(e)
        } catch (e: Exception) {
            Logger.debug(LOG_TAG, "getInfo: error $e")
        }
        return null
    }

    /** Blocking like the others; the showcase, or null. */
    fun getShowcase(): ServerShowcase? {
        try {
            // Unlike the other calls, this one only logs every exception, SecurityException
            // included.
            val response = webService.getShowcase().execute()
            if (response.isSuccessful()) return response.body()
        } catch (e: Exception) {
            Logger.debug(LOG_TAG, "getShowcase: error $e")
        }
        return null
    }

    fun like(shortId: String): ServerLandscapeInfo? {
        Logger.debug(LOG_TAG, "like: $shortId")
        val call = this.webService.postLike(YoServer.clientId, shortId)
        try {
            val response = call.execute()
            Logger.debug(LOG_TAG, "like: resp code=${response.code()}")
            if (response.isSuccessful()) {
                return response.body()
            }
        } catch (e: SecurityException) {
            ErrorReporter.report(e)
        } catch (e: Exception) {
            Logger.debug(LOG_TAG, "getInfo: error $e")
        }
        return null
    }
}
