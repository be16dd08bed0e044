/*
 * Starts MainActivity with a given screen configuration and surface size. It waits until the
 * window has started and its weather is present, then checks which HUD the landscape view holds. A
 * large landscape layout and a television each get TabletTvScreenController; on the tablet, the
 * reload button is tapped and the finished weather tasks are counted through WeatherManager's
 * event. Default qualifiers keep AppPhoneScreen.
 */
package app.tvscreen

import app.host.AppTestBase
import android.os.Looper
import app.render.GlStageRenderer
import app.screen.phone.AppPhoneScreen
import app.settings.PhoneWindow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.gl.ui.Button
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import screen.HostScreen
import yo.activity.MainActivity
import yo.app.R
import yo.host.YoApplication
import yo.lib.mp.model.weather.WeatherManager
import yo.tv.TvFragment

/** The main window on a tablet or a TV shows the TV HUD, whose buttons drive the window; a phone keeps the phone HUD. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoApplication::class)
class TabletTvScreenTest : AppTestBase() {
    private lateinit var renderer: GlStageRenderer

    private fun frame() {
        shadowOf(Looper.getMainLooper()).idle()
        renderer.onDrawFrame(gl)
    }

    /** MainActivity started on the configured device, its surface given, frames drawn until the window has started with the weather. */
    private fun startWindow(width: Int, height: Int): PhoneWindow {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.main_content) != null }
        val screen = activity.supportFragmentManager.findFragmentById(R.id.main_content) as HostScreen
        idleUntil { screen.renderer != null }
        renderer = screen.renderer!!
        // The surface size is passed through, so the layout works with the tested device's pixel
        // size.
        giveSurface(renderer, width, height)
        val window = screen.window!!
        // Also waits until the moment's weather is present, so each test begins after the first
        // weather has arrived.
        idleUntil { frame(); window.isStarted() && window.model().momentModel.weather.have }
        assertTrue("the window started", window.isStarted())
        return window
    }

    private fun tree(root: DisplayObject): List<DisplayObject> =
        listOf(root) + if (root is DisplayObjectContainer) root.children.flatMap { tree(it) } else emptyList()

    @Test
    @Config(qualifiers = "xlarge-land")
    fun onATabletTheHudIsTheTvScreenWhoseReloadButtonAsksTheServerAgain() {
        val window = startWindow(1280, 800)
        assertTrue(window.fragment is TvFragment)
        val hud = window.stageHost.getLandscapeView()
        assertTrue(hud.javaClass.name, hud is TabletTvScreenController)
        // Waits until three tv-buttons are visible and wider than zero, which means they have been
        // laid out and can be tapped.
        idleUntil { frame(); tree(hud).filterIsInstance<Button>().count { it.name == "tv-button" && it.isVisible && it.width > 0f } == 3 }
        val buttons = tree(hud).filterIsInstance<Button>().filter { it.name == "tv-button" }
        assertEquals("landscape, reload, settings", 3, buttons.size)

        var loads = 0
        // Counts each finished weather task from this point on, so only the loads after the tap
        // are seen.
        WeatherManager.onWeatherTaskFinish.add { loads++ }
        // buttons[1] is the reload button, second in the order landscape, reload, settings.
        tap(buttons[1])
        idleUntil { frame(); loads >= 2 }
        assertEquals("the current weather and the forecast", 2, loads)
    }

    @Test
    @Config(qualifiers = "television")
    fun onATvTheHudIsTheTvScreen() {
        val window = startWindow(1920, 1080)
        val hud = window.stageHost.getLandscapeView()
        assertTrue(hud is TabletTvScreenController)
        val live = hud.liveButtonController.button
        // The HUD container must end within 50 of the live button's bottom. For example, with the
        // button at y 900 and 100 high, the container must be less than 1050 high.
        assertTrue("the HUD ends at its content", hud.hudContainer.height < live.y + live.height + 50f)
    }

    @Test
    fun aPhoneKeepsThePhoneHud() {
        // Uses no qualifier, so this runs on the default phone configuration with a 540 by 876
        // surface.
        val window = startWindow(540, 876)
        assertTrue(window.stageHost.getLandscapeView() is AppPhoneScreen)
    }
}
