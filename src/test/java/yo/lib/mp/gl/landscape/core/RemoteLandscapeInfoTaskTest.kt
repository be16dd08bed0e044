/*
 * Serves landscape info from a local HttpServer on a free port and points YoServer.landscapeUrl at
 * it. It then runs a RemoteLandscapeInfoTask for two remote landscapes and checks
 * redownloadPending on each. The server is stopped in finally even when an assertion fails.
 * Finally, an id that is not remote must make start throw.
 */
package yo.lib.mp.gl.landscape.core

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import core.AppContext
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.server.YoServer

/** A remote landscape's info file on the landscape server tells whether the landscape is to be downloaded again. */
@RunWith(RobolectricTestRunner::class)
class RemoteLandscapeInfoTaskTest {
    @Test
    fun aNewerVersionOnTheServerMarksTheLandscapeForDownloadAndAnOtherIdFails() {
        AppContext.init(RuntimeEnvironment.getApplication())
        // Port 0 lets the system pick a free port, read back later through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/l/") { exchange ->
            val body = if (exchange.requestURI.path == "/l/lake/landscape.ywlj") """{"version": 3}""" else """{}"""
            exchange.sendResponseHeaders(200, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        YoServer.landscapeUrl = "http://127.0.0.1:${server.address.port}/"
        try {
            // The lake is held at version 2, below the server's 3, so it must be marked; the hill,
            // at 1, meets no version and must stay unmarked.
            for ((shortId, version, pending) in listOf(Triple("lake", 2, true), Triple("hill", 1, false))) {
                val info = LandscapeInfo(LandscapeInfo.remoteId(shortId))
                info.manifest.version = version
                LandscapeInfoCollection.put(info)
                val task = RemoteLandscapeInfoTask(info.id)
                task.start()
                val end = System.currentTimeMillis() + 5000
                while (!task.isFinished && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(5)
                }
                assertEquals(shortId, pending, info.redownloadPending)
            }
        } finally {
            server.stop(0)
        }

        val native = RemoteLandscapeInfoTask("com.yowindow.village")
        // start must throw for an id that is not remote; runCatching turns the throw into a failed
        // result.
        val failure = runCatching { native.start() }
        assertTrue("only remote landscapes are checked", failure.isFailure)
    }
}
