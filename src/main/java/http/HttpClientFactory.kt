package http

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** Makes the HTTP clients of the program's server calls. */
object HttpClientFactory {
    private const val TIMEOUT_SECONDS = 15L

    /**
     * Each call builds a new client, whose connect and read each wait up to 15 s.
     */
    fun create(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()
}
