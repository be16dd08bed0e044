/*
 * Starts MainActivity with YoApplication and runs the main window's guides over the GL stage.
 * startWindow waits for the HostScreen fragment, then for its renderer. It gives the renderer a
 * surface and draws frames until the window has started, and it sets renderer, which frame needs,
 * so every test calls it first. Tests then change state through the location manager, stage
 * touches, stored options, the notification setting and an alarm provider. They poll with
 * idleUntil, drawing a frame on each poll, until the guide reacts, and they read the stage by
 * walking its display tree depth first.
 */
package app.tutorial

import app.host.AppTestBase
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import app.display.TextField
import app.host.YoHost
import app.render.GlStageRenderer
import app.settings.PhoneWindow
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.TouchPoint
import rs.lib.mp.ui.Button as Callout
import screen.HostScreen
import yo.activity.MainActivity
import yo.app.R
import yo.host.YoApplication
import yo.lib.mp.model.options.GeneralOptions

/** The main window's guides, as the window started from MainActivity runs them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoApplication::class)
class GuidesTest : AppTestBase() {
    /**
     * Set by startWindow. Calling frame before that throws UninitializedPropertyAccessException.
     */
    private lateinit var renderer: GlStageRenderer

    /**
     * Runs posted main-looper work first, then draws one frame with the base class's gl, so the
     * frame shows what that work changed.
     */
    private fun frame() {
        shadowOf(Looper.getMainLooper()).idle()
        renderer.onDrawFrame(gl)
    }

    /**
     * Each wait depends on the one before it: the fragment, then its renderer, which needs a
     * surface before frames can be drawn and the window can start.
     */
    private fun startWindow(): PhoneWindow {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.main_content) != null }
        val screen = activity.supportFragmentManager.findFragmentById(R.id.main_content) as HostScreen
        idleUntil { screen.renderer != null }
        renderer = screen.renderer!!
        giveSurface(renderer)
        val window = screen.window!!
        idleUntil { frame(); window.isStarted() }
        assertTrue("the window started", window.isStarted())
        return window
    }

    /**
     * Walks the tree in pre-order, each node before its children, so firstOrNull finds the topmost
     * match.
     */
    private fun tree(root: DisplayObject): List<DisplayObject> =
        listOf(root) + if (root is DisplayObjectContainer) root.children.flatMap { tree(it) } else emptyList()

    /**
     * A node counts as shown only if it and every ancestor are visible. A node with no parent
     * counts by its own visibility.
     */
    private fun shown(d: DisplayObject): Boolean = d.isVisible() && (d.parent?.let { shown(it) } ?: true)

    /** The texts that show on the stage. */
    private fun stageTexts(window: PhoneWindow): List<String> =
        tree(window.stageHost.stage).filterIsInstance<TextField>().filter { shown(it) }.map { it.text }

    /** The texts on the stage, shown or not. */
    private fun allTexts(window: PhoneWindow): List<String> =
        tree(window.stageHost.stage).filterIsInstance<TextField>().map { it.text }

    private fun homeHint(window: PhoneWindow): DisplayObject? = tree(window.stageHost.stage).firstOrNull { it.name == "homeHint" }

    @Test
    fun theInitialLocationGuideAsksForAHomeUntilOneIsFixedThenTheInspectorsTutorialFollows() {
        val locations = YoHost.getInstance().getModel().getLocationManager()
        val window = startWindow()
        idleUntil { frame(); homeHint(window) != null }
        val hint = homeHint(window)
        assertNotNull("the search widget asks for a home", hint)
        // The hint must sit directly inside the search widget.
        assertEquals("searchWidget", hint!!.parent!!.name)
        assertTrue(stageTexts(window).contains("Choose your home location"))
        assertFalse("no inspector tutorial yet", allTexts(window).contains(INSPECTOR_HINT))

        locations.fixedHomeId = "gn:2640729"
        locations.apply()
        // Waits for both changes at once: the hint removed, and the inspector text on the stage
        // even while it is hidden, which is why allTexts is used.
        idleUntil { frame(); homeHint(window) == null && allTexts(window).contains(INSPECTOR_HINT) }
        assertEquals("the hint is gone", null, homeHint(window))
        // its hint waits while the inspector folder is open
        assertTrue("the inspector's touch tutorial is next", allTexts(window).contains(INSPECTOR_HINT))
    }

    @Test
    fun theReportWeatherGuidePointsAFixWeatherButtonAtTheReportButtonUntilTheUserTapsIt() {
        // Written to the app's files directory before startWindow, so the stored options mark the
        // tutorial complete from the start.
        File(RuntimeEnvironment.getApplication().filesDir, "options.json").writeText("""{"tutorialComplete": true}""")
        val locations = YoHost.getInstance().getModel().getLocationManager()
        val window = startWindow()
        locations.fixedHomeId = "gn:2640729"
        locations.apply()
        idleUntil { frame(); tree(window.stageHost.stage).any { it is Callout } }
        // single throws unless exactly one callout is on the stage.
        val callout = tree(window.stageHost.stage).filterIsInstance<Callout>().single()
        assertEquals("Fix Weather", callout.getLabel().text)
        assertFalse(GeneralOptions.wasFeatureSeen("reportWeatherButton"))

        val report = window.stageHost.getLandscapeView().reportWeatherButton
        assertTrue("the report button shows", shown(report))
        // Takes the button's centre in its own coordinates; localToGlobal then converts it to
        // stage coordinates in place.
        val p = TouchPoint(report.width / 2f, report.height / 2f)
        report.localToGlobal(p, p)
        val touches = window.stageHost.stage.interactionManager
        // A down and an up at the same point make the tap, and both carry time 0.
        touches.handleEvent(RsMotionEvent(RsMotionEvent.DOWN, p.x, p.y), 0L)
        touches.handleEvent(RsMotionEvent(RsMotionEvent.UP, p.x, p.y), 0L)
        idleUntil { frame(); callout.isDisposed() }
        assertTrue("the callout is gone", callout.isDisposed())
        assertTrue("the button was seen", GeneralOptions.wasFeatureSeen("reportWeatherButton"))
    }

    @Test
    fun theAlarmGuideAsksToTurnNotificationsOnWhileAnAlarmCannotRing() {
        // Registers Alarms under this authority, so any query there finds one alarm.
        Robolectric.setupContentProvider(Alarms::class.java, "yo.app.deskclock.provider")
        val context = RuntimeEnvironment.getApplication()
        // The guide is expected to respond to notifications being off while an alarm exists.
        shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationsEnabled(false)
        startWindow()
        idleUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // A timestamp of 0 would mean that no reminder time was stored when the guide showed.
        assertFalse("the day's reminder is timed", GeneralOptions.getAlarmNotificationDisabledGuide().timestamp == 0L)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse("skipped", dialog.isShowing)
        // After a skip, the guide must not be offered again the same day.
        assertFalse("shown at most once a day", AlarmClockGuide.shouldShowAlarmGuide(context))
    }

    companion object {
        /**
         * The tests match this exact English text, so they need the default English strings.
         */
        const val INSPECTOR_HINT = "Tap the temperature to reveal weather information"
    }

    /** The alarm clock's store, with one alarm. */
    class Alarms : ContentProvider() {
        override fun onCreate(): Boolean = true
        /**
         * Every query returns one row with _id 1, whatever the uri or selection. Writes change
         * nothing and report 0 rows or a null uri.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf(1L)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int = 0
    }
}
