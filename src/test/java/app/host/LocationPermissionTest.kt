/*
 * Drives the app's main activity under Robolectric until the home screen's window has started,
 * then runs the location permission flow through its dialogs and the activity's permission result.
 * startWindow stores the activity controller and the renderer in fields that frame and answer use
 * later, so each test calls it first. In the granted path a GPS fix is simulated, and the test
 * expects geo-location on, a fixed home id and the home hint gone. In the denied path it expects
 * no fixed home, the default home id and the hint still shown. A third test checks that
 * DownloadPolicy refuses downloads in the foreground and, after pause and stop, follows a boolean
 * read from the remote config settings.
 */
package app.host

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import app.render.GlStageRenderer
import app.settings.PhoneWindow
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import screen.HostScreen
import yo.activity.MainActivity
import yo.app.R
import yo.host.YoApplication
import yo.lib.mp.model.location.LocationManager as Locations

/** The window's location permission request through the dialogs, and the download policy's rule. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoApplication::class)
class LocationPermissionTest : AppTestBase() {
    /**
     * Set by startWindow; answer reads its shadow's last permission request, and the download test
     * pauses and stops it.
     */
    private lateinit var controller: ActivityController<MainActivity>

    /**
     * Taken from the screen only once the screen has one; frame draws through it, so frame must
     * not run before startWindow has set it.
     */
    private lateinit var renderer: GlStageRenderer

    /**
     * Drains the main looper before drawing, so changes posted to the UI are applied before the
     * stage tree that hint searches is rendered.
     */
    private fun frame() {
        shadowOf(Looper.getMainLooper()).idle()
        renderer.onDrawFrame(gl)
    }

    private fun startWindow(): PhoneWindow {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // The host must be ready and the main_content fragment attached before that fragment can
        // be cast to HostScreen on the next line.
        idleUntil { YoHost.getInstance().isReady && activity.supportFragmentManager.findFragmentById(R.id.main_content) != null }
        val screen = activity.supportFragmentManager.findFragmentById(R.id.main_content) as HostScreen
        idleUntil { screen.renderer != null }
        renderer = screen.renderer!!
        // The surface is given to the renderer before any frame is drawn, since frame calls
        // onDrawFrame on it.
        giveSurface(renderer)
        val window = screen.window!!
        // frame runs inside the condition, so every check of isStarted also idles the looper and
        // draws a frame for the window.
        idleUntil { frame(); window.isStarted() }
        return window
    }

    /** The search widget's hint that asks for a home, or null. */
    private fun hint(window: PhoneWindow): DisplayObject? {
        // Flattens the display tree depth-first with the root first; a node that is not a
        // container adds only itself. The search below returns the first node named "homeHint", or
        // null when no node has that name.
        fun tree(root: DisplayObject): List<DisplayObject> = listOf(root) + if (root is DisplayObjectContainer) root.children.flatMap { tree(it) } else emptyList()
        return tree(window.stageHost.stage).firstOrNull { it.name == "homeHint" }
    }

    /** The user's finger on the search widget while its hint asks for a home: the permission dialog shows. */
    private fun tapTheHint(window: PhoneWindow) {
        // Frames are drawn while waiting, because the hint is looked for in the rendered stage
        // tree.
        idleUntil { frame(); hint(window) != null }
        // The tap goes to the hint's parent, which must be a UiControl or the cast throws.
        tap(hint(window)!!.parent as UiControl)
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue("the permission dialog shows", ShadowDialog.getLatestDialog().isShowing)
    }

    /**
     * Read from the host on every call rather than kept in a field, so it always reflects the host
     * model's current location manager.
     */
    private fun locations(): Locations = YoHost.getInstance().model.locationManager

    /**
     * Acts on the latest dialog, which must be an AlertDialog, then idles the looper so the
     * click's handlers run before the test checks anything.
     */
    private fun click(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The system's answer to the request that the dialogs made, given to the activity. */
    private fun answer(result: Int) {
        // Reuses the request code and permissions of the shadow's last request and gives every
        // permission the same result; for example, two requested permissions with
        // PERMISSION_DENIED become an IntArray of two denials.
        val request = shadowOf(controller.get()).lastRequestedPermission
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun allowingTheLocationAtTheHomeHintsTapMakesTheDevicesPlaceTheFixedHomeAndTheHintGoes() {
        val window = startWindow()
        val device = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Location and the GPS provider are switched on and a fix stamped with the current time is
        // simulated before the flow starts, so a location is already there once permission is
        // granted.
        shadowOf(device).setLocationEnabled(true)
        shadowOf(device).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(device).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 50.44
            longitude = 30.50
            time = System.currentTimeMillis()
        })
        // Geo-location starts off, so the later assertion shows that the grant turned it on.
        assertFalse(locations().isGeoLocationEnabled())

        tapTheHint(window)
        click(DialogInterface.BUTTON_POSITIVE)
        // The grant on the application shadow comes before the result is delivered, so permission
        // checks made while the result is handled already see both permissions granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        answer(PackageManager.PERMISSION_GRANTED)

        assertTrue("geo-location is on", locations().isGeoLocationEnabled())
        // the background access that follows is skipped; the window is told that its permission is granted
        click(DialogInterface.BUTTON_NEGATIVE)
        // Frames are drawn while waiting, until both the fixed home is set and the hint has left
        // the stage tree.
        idleUntil { frame(); locations().fixedHomeId != null && hint(window) == null }
        assertEquals("the device's place, Kyiv, is the fixed home", "gn:703448", locations().fixedHomeId)
        assertEquals("the hint is gone", null, hint(window))
    }

    @Test
    fun denyingTheLocationAtTheHomeHintsTapLeavesNoFixedHomeAndTheHint() {
        val window = startWindow()
        tapTheHint(window)
        click(DialogInterface.BUTTON_POSITIVE)
        // Nothing is granted on the application shadow, so the permission stays denied while this
        // result is handled.
        answer(PackageManager.PERMISSION_DENIED)

        assertFalse(locations().isGeoLocationEnabled())
        // A few frames give the window a chance to apply any change before the hint is checked;
        // with no grant, resolveHomeId falls back to DEFAULT_HOME_ID.
        repeat(3) { frame() }
        assertEquals("no fixed home", null, locations().fixedHomeId)
        assertEquals(Locations.DEFAULT_HOME_ID, locations().resolveHomeId())
        assertNotNull("the hint stays", hint(window))
    }

    @Test
    fun downloadsAreAllowedInTheBackgroundOnlyWhenTheRemoteFlagSaysSo() {
        startWindow()
        val policy = DownloadPolicy()
        // In the foreground, canDownload is false whatever the remote flag says.
        assertFalse("not while the app is in the foreground", policy.canDownload())
        // After pause and stop, isBackground holds, and canDownload must match the flag, which the
        // defaults set to true.
        controller.pause().stop()
        assertTrue(policy.isBackground())
        val flag = YoHost.getInstance().remoteConfigSettings.getBoolean("schedule_downloads_when_foreground_service_2")
        assertTrue("the defaults set the flag", flag)
        assertEquals(flag, policy.canDownload())
    }
}
