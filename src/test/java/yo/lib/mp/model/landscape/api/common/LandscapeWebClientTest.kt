/*
 * Drives LandscapeWebClient against a landscape server read from a data folder, whose URL is
 * placed in YoServer.landscapeUrl before each test. The likes count starts at 41. A like gives 42,
 * a second like from the same client still gives 42, and a dislike gives 41. A like on an unknown
 * id returns null.
 */
package yo.lib.mp.model.landscape.api.common

import core.AppContext
import java.io.File
import landscapeserver.LandscapeServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.lib.mp.model.server.YoServer

/** The landscape web client against the landscape server's stand-in. */
@RunWith(RobolectricTestRunner::class)
class LandscapeWebClientTest {
    private lateinit var server: LandscapeServer

    @Before
    fun setUp() {
        AppContext.init(RuntimeEnvironment.getApplication())
        server = LandscapeServer(File("stubs/servers/landscapeserver/data"))
        YoServer.landscapeUrl = server.url
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun aLikeReachesTheServerOnceAndTheCountItAnswersComesBack() {
        val client = LandscapeWebClient()
        assertEquals(41, client.getInfo("mountainLake")!!.getLikesCount())
        assertEquals(42, client.like("mountainLake")!!.getLikesCount())
        assertEquals("one like a client", 42, client.like("mountainLake")!!.getLikesCount())
        assertEquals(41, client.dislike("mountainLake")!!.getLikesCount())
        assertNull("an unknown landscape", client.like("nowhere"))
    }
}
