/*
 * Drives an in-app update through the Play Core AppUpdateManager: startUpdate registers an install
 * state listener before launching the update flow, and each status that listener reports goes to
 * currentTask. The listener is removed when launching throws, on cancel and on stopListening,
 * while install completes a downloaded update.
 */
package app.update

import android.app.Activity
import android.content.IntentSender
import com.google.android.play.core.appupdate.AppUpdateManager
import update.StoreUpdateService
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import core.ErrorReporter
import core.AppContext
import core.Logger

class AppUpdateController : AppUpdateControllerBase() {
    val appUpdateManager: AppUpdateManager = StoreUpdateService.create(AppContext.get().context)
    private val installStateListener = InstallStateUpdatedListener { state ->
        onStateUpdate(state)
    }

    private fun onStateUpdate(state: InstallState) {
        val status = state.installStatus()
        Logger.log("AppUpdateController.onStateUpdate(), state.status=$status")
        currentTask.onInstallStatus(status)
    }

    override fun install() {
        appUpdateManager.completeUpdate()
    }

    override fun stopListening() {
        appUpdateManager.unregisterListener(installStateListener)
    }

    override fun createTask(): AppUpdateTaskBase {
        return AppUpdateTask(this)
    }

    override fun startUpdate(appUpdateInfo: AppUpdateInfoApi, updateType: Int, activity: Activity, requestCode: Int) {
        appUpdateManager.registerListener(installStateListener)
        try {
            // Only an AppUpdateInfoWrapper can be passed; its native info is unwrapped for the
            // library call, and any other AppUpdateInfoApi fails the cast.
            appUpdateManager.startUpdateFlowForResult(
                (appUpdateInfo as AppUpdateInfoWrapper).nativeInfo,
                updateType,
                activity,
                requestCode
            )
        } catch (e: IntentSender.SendIntentException) {
            Logger.log("Exception...\n$e")
            ErrorReporter.report(e)
            appUpdateManager.unregisterListener(installStateListener)
        }
    }

    override fun cancel() {
        // The task is told status 20 first, then the listener is removed, so no further library
        // events reach it.
        currentTask.onInstallStatus(20)
        appUpdateManager.unregisterListener(installStateListener)
    }
}
