package app.settings

import android.Manifest
import android.content.pm.PackageManager
import android.opengl.GLSurfaceView
import androidx.core.content.ContextCompat
import app.host.LocationPermissionDialogs
import app.host.YoHost
import app.hud.LandscapeView
import app.screen.phone.AppPhoneScreen
import app.tvscreen.TabletTvScreenController
import context.LocationContext
import core.Logger
import debugui.StageHost
import geo.LocationPermissions
import permission.PermissionController
import preload.PreloadTask
import screen.HostScreen
import permission.PermissionCallback
import yo.lib.mp.model.location.LocationId
import yo.tv.TvFragment

/**
 * The app's window, the main screen's content: the landscape and the HUD (the phone's
 * [AppPhoneScreen], or the TV HUD on a tablet or a TV) on the screen's GL surface, showing the
 * selected location.
 */
class PhoneWindow(private val screen: HostScreen, surfaceView: GLSurfaceView) : BaseWindow(screen.requireContext(), "phone") {
    private val surfaceView = surfaceView
    private val permissionController = PermissionController(screen)

    init {
        fragment = screen
        view = surfaceView
    }

    /** Creates the window on the screen's surface, for the selected location (home when none is). */
    fun open() {
        val locationManager = YoHost.getInstance().getModel().getLocationManager()
        val locationContext = LocationContext(locationManager)
        // When the manager has no selected id, the window opens on the home location.
        locationContext.location().select(locationManager.getSelectedId() ?: LocationId.HOME)
        // Null when the screen has no activity, intent or data string.
        launchParams().setRequest(screen.activity?.intent?.dataString)
        val host = StageHost(surfaceView, HostScreen.StageFactory(this))
        // After a minute without touches the moment goes live again and the home location returns.
        host.setOnUserTouch(Runnable { if (isLoaded()) resetTimers() })
        // create() checks that it runs on the main thread, so open() must run there too.
        create(host, locationContext)
    }

    override fun mode(): Int = MODE_APP

    /** The TV HUD on a tablet or a TV (the screen is a [TvFragment] there), the phone HUD otherwise. */
    override fun doCreateRoot(): LandscapeView = if (screen is TvFragment) TabletTvScreenController(this) else AppPhoneScreen(this)

    /**
     * Called from the preload, after the host's stage is ready, so the stage exists here.
     */
    override fun doCreatePreloadTask(): PreloadTask = AndroidWindowPreloadTask(this, stageHost.stage)

    /**
     * Asks for the location permissions through the location permission dialogs; when they finish,
     * the callback is told whether each of [permissions] is granted.
     */
    override fun requestPermissions(permissions: Array<String>, callback: PermissionCallback) {
        val dialogs = LocationPermissionDialogs(permissionController, REQUEST_PERMISSIONS)
        // Fires once. Each entry is read back with checkSelfPermission in the order of the
        // permissions, so it is PERMISSION_GRANTED or PERMISSION_DENIED whatever the dialogs
        // showed.
        dialogs.resultSignal.addOnce {
            callback.onResult(IntArray(permissions.size) { ContextCompat.checkSelfPermission(context, permissions[it]) })
        }
        dialogs.requestBackgroundLocation()
    }

    /** The screen's answer to a permission request. */
    fun onPermissionsResult(requestCode: Int, grantResults: IntArray) {
        permissionController.onRequestPermissionsResult(requestCode, grantResults)
    }

    /** Tells whether the location permission is granted; when it is not, asks for it through the dialogs. */
    override fun checkPermission(callback: PermissionCallback) {
        if (LocationPermissions.hasLocationPermission()) {
            // One entry, matching the single permission asked for below.
            callback.onResult(intArrayOf(PackageManager.PERMISSION_GRANTED))
            return
        }
        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), callback)
    }

    override fun handleCommand(command: Int) {
        when (command) {
            COMMAND_RELOAD_WEATHER -> reloadWeather()
            // Commands run on the window thread. A window that is disposing by then ignores
            // go-live.
            COMMAND_GO_LIVE -> thread().enqueue(object : Runnable {
                override fun run() {
                    if (isDisposing()) return
                    momentController.goLive()
                }
            })
            COMMAND_HOME -> thread().enqueue(object : Runnable {
                override fun run() {
                    // selectLocation returns on its own when the window is disposing.
                    selectLocation(LocationId.HOME, false)
                }
            })
            else -> Logger.warn("PhoneWindow.handleCommand(), unknown command $command")
        }
    }

    companion object {
        /**
         * What mode() returns; it is put on the landscape context before the preload.
         */
        const val MODE_APP = 1
        /**
         * Command codes for handleCommand. Any other code is logged and ignored.
         */
        const val COMMAND_RELOAD_WEATHER = 1
        const val COMMAND_GO_LIVE = 2
        const val COMMAND_HOME = 3
        private const val REQUEST_PERMISSIONS = 7
    }
}
