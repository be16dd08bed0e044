/*
 * Fetches AppUpdateInfo from the controller's AppUpdateManager and finishes with it wrapped in
 * info, or with a localized generic error when the fetch fails.
 */
package app.update

import android.os.Build
import com.google.android.play.core.appupdate.AppUpdateInfo
import locale.FeatureFlags
import rs.lib.mp.RsError

class AppUpdateTask(private val appUpdate: AppUpdateController) : AppUpdateTaskBase() {
    private fun onInfoSuccess(nativeInfo: AppUpdateInfo) {
        info = AppUpdateInfoWrapper(nativeInfo)
        done()
    }

    private fun onInfoFailure(e: Exception) {
        errorFinish(RsError("error", FeatureFlags.localize("Error")))
    }

    override fun doStart() {
        // Below API 21 the task throws at start instead of finishing with an error.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) throw IllegalStateException("App update is only available starting from API 21")
        val appUpdateInfoTask = appUpdate.appUpdateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener { info -> onInfoSuccess(info!!) }
        appUpdateInfoTask.addOnFailureListener { e -> onInfoFailure(e) }
    }
}
