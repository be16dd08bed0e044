/*
 * Drives RadarActivity under Robolectric with native graphics, against a local RadarServer whose
 * request log the tests read. open loads the app model through YoHost and selects the home
 * location. It then builds the activity and waits until the timeline's last label is LIVE, a tile
 * has been requested and the progress bar is gone. The helpers reach into the layout by position:
 * the frame labels sit in the seek bar's sibling at index 2, and the map view is the first child
 * of R.id.map. tearDown closes the activity, resets the purchase and stops the server.
 */
package app.radar

import app.host.AppTestBase
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import app.map.LatLng
import app.map.MapView
import app.host.YoHost
import billing.StoreBilling
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import radarserver.RadarServer
import yo.app.R
import yo.host.YoApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.server.YoServer
import yo.radar.view.RadarPlayButton
import yo.radar.view.RadarTimeControlBar

/** The radar screen at the home location (Oxford), on the radar and weather servers' stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoApplication::class, qualifiers = "w360dp-h640dp-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RadarTest : AppTestBase() {
    private lateinit var radar: RadarServer
    /**
     * Null until open runs, so tearDown closes an activity only when one was built.
     */
    private var controller: ActivityController<RadarActivity>? = null

    @Before
    fun setUp() {
        radar = RadarServer(File("stubs/servers/radarserver/radar.json"))
        // Set before any activity opens, so every radar request reaches the local server.
        YoServer.radarUrl = radar.url
    }

    @After
    fun tearDown() {
        // Takes the activity through pause, stop and destroy; this is skipped when open never ran.
        controller?.pause()?.stop()?.destroy()
        (YoModel.licenseManager.billingModel as StoreBilling?)?.setPurchasedForTest(false, false)
        radar.stop()
    }

    /**
     * Only the requests whose path contains /tile/, in the order the server received them.
     */
    private fun tileRequests() = radar.requests.filter { "/tile/" in it }

    /** Opens the radar as the main screen's menu does, for the home location (at another longitude when given). */
    private fun open(paid: Boolean = false, longitude: Double? = null): RadarActivity {
        val host = YoHost.getInstance()
        // The host must be ready before its model or its billing is touched.
        host.startModelLoad(null)
        idleUntil { host.isReady }
        // Set after the model is ready and before the activity is built, so the activity starts as
        // paid.
        if (paid) (YoModel.licenseManager.billingModel as StoreBilling).setPurchasedForTest(true, false)
        val location = Location(host.model.locationManager)
        location.select(LocationId.HOME)
        idleUntil { location.getInfo() != null }
        val intent = RadarActivity.createIntent(RuntimeEnvironment.getApplication(), location)
        // Replaces the location's longitude in the intent, under extra_long.
        if (longitude != null) intent.putExtra("extra_long", longitude)
        val controller = Robolectric.buildActivity(RadarActivity::class.java, intent).setup()
        this.controller = controller
        val activity = controller.get()
        // All three conditions must hold. open still returns on timeout, and the test's assertions
        // then fail.
        idleUntil { labels(activity).lastOrNull() == "LIVE" && tileRequests().isNotEmpty() && progress(activity).visibility == View.GONE }
        return activity
    }

    private fun progress(activity: RadarActivity): View = activity.findViewById(R.id.progress_bar)

    private fun timeline(activity: RadarActivity) = activity.findViewById<RadarTimeControlBar>(R.id.control_bar).timeLineSeekBar

    private fun seekBar(activity: RadarActivity): SeekBar = timeline(activity).seekBarWithLabel

    private fun labels(activity: RadarActivity): List<String> {
        // The labels row is the child at index 2 of the seek bar's parent, and each child of the
        // row is cast to TextView.
        val row = seekBar(activity).parent.let { it as ViewGroup }.getChildAt(2) as ViewGroup
        return (0 until row.childCount).map { (row.getChildAt(it) as TextView).text.toString() }
    }

    private fun map(activity: RadarActivity): MapView = activity.findViewById<ViewGroup>(R.id.map).getChildAt(0) as MapView

    private fun picture(activity: RadarActivity): Bitmap {
        val view = activity.findViewById<ViewGroup>(R.id.map).getChildAt(0)
        // The view must already be laid out, because createBitmap rejects a width or height of
        // zero.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    @Test
    fun opensForTheLocationAuthenticatesListsTheServersFramesWithTheNewestLiveAndLoadsTheTilesInView() {
        val activity = open()
        val requests = radar.requests
        // Authorization comes first and the capabilities list second, before any tile.
        assertEquals("/authorize/token", requests[0])
        assertEquals("/api/v1/capabilities", requests[1])
        val target = map(activity).cameraPosition.target
        assertEquals(51.75, target.latitude, 0.01)
        assertEquals(-1.26, target.longitude, 0.01)

        val labels = labels(activity)
        assertEquals("the server's six frames", 6, labels.size)
        assertEquals("LIVE", labels.last())
        // Progress is the frame index: six frames give 0 to 5, and 5 is the newest frame, LIVE.
        assertEquals("the live frame is shown", 5, seekBar(activity).progress)

        // the tiles in view at zoom 6, all of the newest frame
        idleUntil { tileRequests().size >= 15 && progress(activity).visibility == View.GONE }
        val tiles = tileRequests()
        assertEquals(15, tiles.size)
        // Splitting on "/" makes segment 5 the frame; one distinct value means all 15 tiles belong
        // to one frame.
        assertEquals(1, tiles.map { it.split("/")[5] }.distinct().size)
        assertTrue(tiles.all { it.contains("/6/") })
        // the rain bands are drawn over the map
        val bitmap = picture(activity)
        var blue = 0
        // Samples every second pixel in both directions, a quarter of the bitmap. A pixel counts
        // when its blue beats its red by more than 40.
        for (x in 0 until bitmap.width step 2) for (y in 0 until bitmap.height step 2) {
            val c = bitmap.getPixel(x, y)
            if (Color.blue(c) > Color.red(c) + 40) blue++
        }
        assertTrue("tiles drawn: $blue", blue > 5000)
    }

    @Test
    fun whilePaidPlayStepsThroughTheFramesAndPauseStops() {
        val activity = open(paid = true)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.buy_button).visibility)
        val play = activity.findViewById<RadarPlayButton>(R.id.top_button)
        assertEquals(View.VISIBLE, play.visibility)
        idleUntil { play.isEnabled }
        play.performClick()
        val seen = HashSet<Int>()
        // Up to twenty seconds of wall time to see three different frame indexes.
        val end = System.currentTimeMillis() + 20000
        while (seen.size < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            seen.add(seekBar(activity).progress)
            Thread.sleep(5)
        }
        // Playback starts at 5, LIVE, and must reach 0 and 1, so it wraps round to the first frame
        // and steps forward.
        assertTrue("played from the live frame to the first and on: $seen", seen.containsAll(listOf(0, 1)))
        val badge = activity.findViewById<TextView>(R.id.portrait_time_badge)
        assertEquals(View.VISIBLE, badge.visibility)

        // A second click pauses, and the button then offers play again.
        play.performClick()
        assertEquals(RadarPlayButton.ActionState.ACTION_PLAY, play.actionState)
        val stopped = seekBar(activity).progress
        // Three seconds of looper time, during which the frame must not change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("paused", stopped, seekBar(activity).progress)
    }

    @Test
    fun whileFreePlayIsNotOfferedAndTheBuyButtonOpensThePurchase() {
        val activity = open()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.top_button).visibility)
        assertEquals(View.GONE, activity.findViewById<RadarTimeControlBar>(R.id.control_bar).playButton.visibility)
        val buy = activity.findViewById<TextView>(R.id.buy_button)
        assertEquals(View.VISIBLE, buy.visibility)
        assertEquals("Get Full Version", buy.text)
        var asked = 0
        // Counts the billing model's changes; the click must cause exactly one.
        YoModel.licenseManager.billingModel.onChange.add { asked++ }
        buy.performClick()
        assertEquals("the store was asked", 1, asked)
        // The store is asked, but no purchase completes, so the app stays free.
        assertTrue("the purchase stays unpaid", YoModel.isFree())
        assertEquals(View.VISIBLE, buy.visibility)
    }

    @Test
    fun aTileTheServerDoesNotGiveShowsFailedAndATapRetriesIt() {
        // at the west edge of the server's region: the tiles west of -11.25 are outside it
        val activity = open(longitude = -11.0)
        // The one tile path this test follows through failure and retry.
        val path = { r: String -> r.endsWith("/6/29/21.png") }
        // A screen point west of the region. Its colour is read to check the grey, and it is
        // tapped for the retry.
        val failed = map(activity).mapProjection.toScreenLocation(LatLng(51.0, -14.0))
        // Grey here means red below 200, with red and blue within 20 of each other.
        val greyed = { pixel: Int -> Color.red(pixel) < 200 && Math.abs(Color.red(pixel) - Color.blue(pixel)) < 20 }
        // the other tiles outside the region may fail first: wait for this one's answer
        idleUntil { timeline(activity).state == yo.radar.view.TimeLineSeekBar.State.ERROR && greyed(picture(activity).getPixel(failed.x, failed.y)) }
        // Requested exactly once before the retry.
        assertEquals(1, radar.requests.count(path))
        assertTrue("the error is shown", "Network error. Tap to retry" in (0 until timeline(activity).childCount).map { (timeline(activity).getChildAt(it) as? TextView)?.text.toString() })
        val pixel = picture(activity).getPixel(failed.x, failed.y)
        assertTrue("the failed tile is greyed: ${Integer.toHexString(pixel)}", greyed(pixel))

        val decor = activity.window.decorView
        val now = SystemClock.uptimeMillis()
        // A down and then an up 50 ms later at the same point make a tap, sent through the
        // window's decor view.
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, failed.x.toFloat(), failed.y.toFloat(), 0))
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, failed.x.toFloat(), failed.y.toFloat(), 0))
        // A second request for the same path is the retry.
        idleUntil { radar.requests.count(path) == 2 }
        assertEquals("the retry asked the server again", 2, radar.requests.count(path))
    }
}
