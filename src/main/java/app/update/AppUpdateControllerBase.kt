package app.update

import android.app.Activity
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import core.Logger

/**
 * The in-app update: asks the store whether an update is offered and, when one is, starts its
 * flexible flow; once downloaded, the update is installed. The store's side is the subclass's.
 */
abstract class AppUpdateControllerBase {
    lateinit var currentTask: AppUpdateTaskBase
        private set

    abstract fun install()

    abstract fun stopListening()

    abstract fun createTask(): AppUpdateTaskBase

    abstract fun startUpdate(appUpdateInfo: AppUpdateInfoApi, updateType: Int, activity: Activity, requestCode: Int)

    abstract fun cancel()

    /** Asks the store about an update; an offered one is started from the activity. */
    fun start(activity: Activity) {
        val task = createTask()
        currentTask = task
        task.onInstallStatusChange.add { status -> onInstallStatus(status) }
        task.onFinishSignal.addOnce {
            val info = task.info
            if (!task.isSuccess || info == null) {
                Logger.log("AppUpdateController, no update info: " + task.error)
                return@addOnce
            }
            onInfo(info, activity)
        }
        task.start()
    }

    private fun onInfo(info: AppUpdateInfoApi, activity: Activity) {
        // An update downloaded before, and not installed yet, is installed now.
        if (info.getInstallStatus() == InstallStatus.DOWNLOADED) {
            install()
            return
        }
        if (info.getUpdateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
            Logger.log("AppUpdateController, no update offered")
            return
        }
        if (!info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) return
        startUpdate(info, AppUpdateType.FLEXIBLE, activity, REQUEST_CODE)
    }

    private fun onInstallStatus(status: Int) {
        when (status) {
            InstallStatus.DOWNLOADED -> install()
            InstallStatus.INSTALLED, InstallStatus.FAILED, InstallStatus.CANCELED, STATUS_CANCELLED -> stopListening()
        }
    }

    companion object {
        /** The request code of the update flow's activity result. */
        const val REQUEST_CODE = 1201

        /** The status the app gives an update that it cancels itself. */
        const val STATUS_CANCELLED = 20
    }
}
