/*
 * Adapts the Play Core AppUpdateInfo to AppUpdateInfoApi, delegating every query and exposing the
 * wrapped object as nativeInfo for AppUpdateController's update flow call.
 */
package app.update

import com.google.android.play.core.appupdate.AppUpdateInfo

class AppUpdateInfoWrapper(private val appUpdateInfo: AppUpdateInfo) : AppUpdateInfoApi {
    val nativeInfo
        get() = appUpdateInfo

    override fun isUpdateTypeAllowed(updateType: Int): Boolean {
        return appUpdateInfo.isUpdateTypeAllowed(updateType)
    }

    override fun getInstallStatus(): Int {
        return appUpdateInfo.installStatus()
    }

    override fun getUpdateAvailability(): Int {
        return appUpdateInfo.updateAvailability()
    }
}
