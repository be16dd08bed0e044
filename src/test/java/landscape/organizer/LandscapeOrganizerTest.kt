/*
 * Starts a local landscape server over a data folder, points the landscape URL setting at it, and
 * opens the organizer activity for a location. The list rows are read after a forced layout. Rows
 * are identified by the texts of their visible TextViews, so a row with a hidden title can only be
 * reached by its position. The test checks the order of the titles, the row count, that the locked
 * last row does not finish the activity, and that a server landscape returns its remote id.
 */
package landscape.organizer

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import landscapeserver.LandscapeServer
import com.squareup.picasso.Picasso
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.host.YoApplication
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.YoServer

/** The landscape organizer on the landscape server's stand-in, with the free licence. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoApplication::class)
class LandscapeOrganizerTest {
    private lateinit var server: LandscapeServer

    @Before
    fun setUp() {
        server = LandscapeServer(File("stubs/servers/landscapeserver/data"))
        // Set before the activity starts, so the organizer's requests go to the local server.
        YoServer.landscapeUrl = server.url
    }

    @After
    fun tearDown() {
        server.stop()
        // Picasso keeps a static singleton. Clearing it by reflection stops an instance built for
        // this test's application from reaching the next test.
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Runs the main looper and sleeps 5 ms between checks, until the condition holds or 5 s pass.
     * It returns either way, so the assertions that follow report any timeout.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * A hidden view and its whole subtree contribute nothing, so hidden titles are left out.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun rows(activity: Activity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // A RecyclerView creates its children only when laid out, so fixed 1000 by 10000 pixel
        // bounds bind the rows without a window.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 10000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Returns the first row whose visible texts contain the title, and throws
     * NoSuchElementException when no row does.
     */
    private fun row(activity: Activity, title: String): View = rows(activity).first { title in texts(it) }

    @Test
    fun theOrganizerListsNativeAndServerLandscapesAndAPickReturnsItsIdButNotALockedOne() {
        assertTrue("the billing stand-in answers unpaid", YoModel.isFree())
        val activity = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java,
            Intent().putExtra(LandscapeOrganizerActivity.EXTRA_LOCATION_ID, "gn:2640729")).setup().get()
        // Server rows arrive after the native ones, so the test waits for a server title.
        idleUntil { rows(activity).any { "Mountain lake" in texts(it) } }

        val titles = rows(activity).flatMap { texts(it) }
        assertEquals("a locked landscape shows no title",
            listOf("Random landscape", "New landscape every day", "Village", "Ocean", "Airport", "Oriental", "Valley", "Town", "Create landscape from your photo", "Mountain lake"), titles)
        assertEquals("the random row, six native ones, the create row, the banner and two from the server", 11, rows(activity).size)

        // The last row is the locked landscape; its lock icon is visible and its title is hidden.
        val premium = rows(activity).last()
        assertEquals(View.VISIBLE, premium.findViewById<View>(R.id.iv_locked).visibility)
        premium.performClick()
        assertFalse("a locked landscape is not picked", activity.isFinishing)

        row(activity, "Mountain lake").performClick()
        assertTrue(activity.isFinishing)
        assertEquals("remote:mountainLake", shadowOf(activity).resultIntent.getStringExtra(LandscapeOrganizerActivity.EXTRA_LANDSCAPE_ID))
    }
}
