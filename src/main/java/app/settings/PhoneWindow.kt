package app.settings

import android.Manifest
import android.opengl.GLSurfaceView
import androidx.core.content.ContextCompat
import app.host.YoHost
import app.hud.LandscapeView
import app.screen.phone.AppPhoneScreen
import context.LocationContext
import core.Logger
import debugui.StageHost
import preload.PreloadTask
import screen.HostScreen
import u6.Task2
import we.PermissionCallback
import yo.lib.mp.model.location.LocationId

/**
 * The app's window on a phone, the main screen's content: the landscape and the phone HUD
 * ([AppPhoneScreen]) on the screen's GL surface, showing the selected location.
 */
class PhoneWindow(private val screen: HostScreen, surfaceView: GLSurfaceView) : BaseWindow(screen.requireContext(), "phone") {
    private val surfaceView = surfaceView
    private var permissionCallback: PermissionCallback? = null

    init {
        fragment = screen
        view = surfaceView
    }

    /** Creates the window on the screen's surface, for the selected location (home when none is). */
    fun open() {
        val locationManager = YoHost.getInstance().getModel().getLocationManager()
        val locationContext = LocationContext(locationManager)
        locationContext.location().select(locationManager.getSelectedId() ?: LocationId.HOME)
        launchParams().setRequest(screen.activity?.intent?.dataString)
        val host = StageHost(surfaceView, HostScreen.StageFactory(this))
        // After a minute without touches the moment goes live again and the home location returns.
        host.setOnUserTouch(Runnable { if (isLoaded()) resetTimers() })
        create(host, locationContext)
    }

    override fun mode(): Int = MODE_APP

    override fun doCreateRoot(): LandscapeView = AppPhoneScreen(this)

    override fun doCreatePreloadTask(): PreloadTask = AndroidWindowPreloadTask(this, stageHost.stage)

    override fun requestPermissions(permissions: Array<String>, callback: PermissionCallback) {
        permissionCallback = callback
        @Suppress("DEPRECATION")
        screen.requestPermissions(permissions, REQUEST_PERMISSIONS)
    }

    /** The screen's answer to [requestPermissions]. */
    fun onPermissionsResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode != REQUEST_PERMISSIONS) return
        val callback = permissionCallback ?: return
        permissionCallback = null
        callback.onResult(grantResults)
    }

    /** Tells whether the location permission is granted. */
    override fun checkPermission(callback: PermissionCallback) {
        callback.onResult(intArrayOf(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)))
    }

    override fun handleCommand(command: Int) {
        when (command) {
            COMMAND_RELOAD_WEATHER -> reloadWeather()
            COMMAND_GO_LIVE -> thread().enqueue(object : Task2 {
                override fun run() {
                    if (isDisposing()) return
                    momentController.goLive()
                }
            })
            COMMAND_HOME -> thread().enqueue(object : Task2 {
                override fun run() {
                    selectLocation(LocationId.HOME, false)
                }
            })
            else -> Logger.warn("PhoneWindow.handleCommand(), unknown command $command")
        }
    }

    companion object {
        const val MODE_APP = 1
        const val COMMAND_RELOAD_WEATHER = 1
        const val COMMAND_GO_LIVE = 2
        const val COMMAND_HOME = 3
        private const val REQUEST_PERMISSIONS = 7
    }
}
