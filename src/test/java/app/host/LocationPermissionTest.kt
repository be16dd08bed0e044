package app.host

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import app.settings.PhoneWindow
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import screen.HostScreen
import yo.activity.MainActivity
import yo.app.R
import yo.host.YoApplication
import yo.lib.mp.model.location.LocationManager as Locations

/** The window's location permission request through the dialogs, and the download policy's rule. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoApplication::class)
class LocationPermissionTest : AppTestBase() {
    private lateinit var controller: ActivityController<MainActivity>

    private fun startWindow(): PhoneWindow {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        idleUntil { YoHost.getInstance().isReady && activity.supportFragmentManager.findFragmentById(R.id.main_content) != null }
        val screen = activity.supportFragmentManager.findFragmentById(R.id.main_content) as HostScreen
        return screen.window!!
    }

    private fun locations(): Locations = YoHost.getInstance().model.locationManager

    private fun click(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The system's answer to the request that the dialogs made, given to the activity. */
    private fun answer(result: Int) {
        val request = shadowOf(controller.get()).lastRequestedPermission
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The window's request as the program makes it: its answer once the dialogs finish. */
    private fun request(window: PhoneWindow): () -> IntArray? {
        var answer: IntArray? = null
        window.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)) { answer = it }
        shadowOf(Looper.getMainLooper()).idle()
        return { answer }
    }

    @Test
    fun grantingTheLocationPermissionTurnsGeoLocationOnAndTheDevicesPositionSetsTheHome() {
        val window = startWindow()
        val device = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(device).setLocationEnabled(true)
        shadowOf(device).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(device).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 50.44
            longitude = 30.50
            time = System.currentTimeMillis()
        })
        assertFalse(locations().isGeoLocationEnabled())

        val answer = request(window)
        click(DialogInterface.BUTTON_POSITIVE)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        answer(PackageManager.PERMISSION_GRANTED)

        assertTrue("geo-location is on", locations().isGeoLocationEnabled())
        idleUntil { locations().getGeoLocationMonitor().info != null }
        assertEquals("the device is in Kyiv", "gn:703448", locations().resolveHomeId())
        // the background access that follows is skipped; the window is told that its permission is granted
        click(DialogInterface.BUTTON_NEGATIVE)
        assertArrayEquals(intArrayOf(PackageManager.PERMISSION_GRANTED), answer())
    }

    @Test
    fun denyingTheLocationPermissionLeavesGeoLocationOff() {
        val window = startWindow()
        val answer = request(window)
        click(DialogInterface.BUTTON_POSITIVE)
        answer(PackageManager.PERMISSION_DENIED)

        assertFalse(locations().isGeoLocationEnabled())
        assertEquals(Locations.DEFAULT_HOME_ID, locations().resolveHomeId())
        assertArrayEquals(intArrayOf(PackageManager.PERMISSION_DENIED), answer())
    }

    @Test
    fun downloadsAreAllowedInTheBackgroundOnlyWhenTheRemoteFlagSaysSo() {
        startWindow()
        val policy = DownloadPolicy()
        assertFalse("not while the app is in the foreground", policy.canDownload())
        controller.pause().stop()
        assertTrue(policy.isBackground())
        val flag = YoHost.getInstance().statsManager.getBoolean("schedule_downloads_when_foreground_service_2")
        assertTrue("the defaults set the flag", flag)
        assertEquals(flag, policy.canDownload())
    }
}
