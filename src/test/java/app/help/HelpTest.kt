/*
 * Drives MainActivity under Robolectric until its landscape window has started, then checks the
 * help dialog opened from the options menu and the FPS counter that a debug option turns on. start
 * and giveSurface act in place of the device: they wait for the host fragment, give its renderer a
 * surface, and draw frames by hand with the do-nothing GL until the window reports started.
 */
package app.help

import app.host.AppTestBase
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.render.GlStageRenderer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import screen.HostScreen
import core.DevFlags
import yo.activity.MainActivity
import yo.app.R
import yo.host.YoApplication
import yo.weather.ui.mp.CurrentWeatherSettingsActivity

/** Help opened from the main screen's menu, and the developer's FPS counter over the landscape. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoApplication::class)
class HelpTest : AppTestBase() {

    /** MainActivity started, its surface given, frames drawn until its window has started. */
    private fun start(): Pair<MainActivity, HostScreen> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The host screen is added asynchronously, so the test waits for it in the main content
        // container before casting.
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.main_content) != null }
        val screen = activity.supportFragmentManager.findFragmentById(R.id.main_content) as HostScreen
        val renderer = giveSurface(screen)
        // Each pass draws one frame before the check, so the render loop and the main looper both
        // move on while the test waits.
        idleUntil { renderer.onDrawFrame(gl); screen.window!!.isStarted() }
        assertTrue("the window started", screen.window!!.isStarted())
        return activity to screen
    }

    private fun giveSurface(screen: HostScreen): GlStageRenderer {
        idleUntil { screen.renderer != null }
        val renderer: GlStageRenderer = screen.renderer!!
        giveSurface(renderer)
        return renderer
    }

    private fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun helpOpensFromTheMenuAndItsChangeButtonStartsTheWeatherSettings() {
        val (activity, _) = start()
        // Clicks the options menu item with id 3, then idles the main looper so the help dialog it
        // posts is created and shown.
        assertTrue(shadowOf(activity).clickMenuItem(3))
        shadowOf(Looper.getMainLooper()).idle()
        val root = latestDialog()
        assertTrue("help shows", root.isShowing)
        assertEquals("help locks portrait", ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, activity.requestedOrientation)
        val list = root.findViewById<ListView>(R.id.list)!!
        val firstRow = list.adapter.getView(0, null, list).findViewById<TextView>(R.id.title)
        assertEquals("Weather on screen doesn't match weather outside", firstRow.text.toString())
        assertEquals("the root offers the issue report", View.VISIBLE, root.findViewById<View>(R.id.action_section)!!.visibility)

        // Clicking row 0 opens that row's page as a new dialog, which replaces the list dialog.
        list.performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        val page = latestDialog()
        assertTrue("the current weather's page replaces the list", page.isShowing && !root.isShowing)
        page.findViewById<Button>(R.id.button)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(CurrentWeatherSettingsActivity::class.java.name, started.component!!.className)
        // The check reads the extra with a default of true, so the intent passes only if it
        // carries allow_station_settings set to false.
        assertTrue("station settings are kept out", !started.getBooleanExtra("allow_station_settings", true))
        assertTrue("help closed", !page.isShowing)
        assertEquals("and unlocked the orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun theFpsCounterShowsTheRenderersStatsWhenTheDebugOptionAsksForIt() {
        // The options file is written before start so the debug section is read while the model
        // loads.
        File(RuntimeEnvironment.getApplication().filesDir, "options.json").writeText("""{"debug": {"fpsCounterVisible": true}}""")
        val (activity, screen) = start()
        // a debug build's screen: its view made again
        DevFlags.isDebug = true
        // Detaching and attaching the fragment rebuilds its view with DevFlags.isDebug on; its
        // renderer is then given a surface again.
        activity.supportFragmentManager.beginTransaction().detach(screen).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(screen).commitNow()
        val renderer = giveSurface(screen)
        val textView = screen.requireView().findViewById<TextView>(R.id.fpsTextView)
        idleUntil {
            renderer.onDrawFrame(gl)
            // Moving the looper clock 200 ms per frame lets the counter's timed text update run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
            textView.text.startsWith("FPS: ")
        }
        assertEquals(View.VISIBLE, textView.visibility)
        assertTrue(textView.text.toString(), textView.text.contains("Draw count: ") && textView.text.contains("Total: "))
    }
}
