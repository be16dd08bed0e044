package app.update

import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task

/**
 * Asks the store about an update of the app; finishes with [info]. Then follows the install of
 * the update that the controller starts: each install status is told on [onInstallStatusChange].
 */
abstract class AppUpdateTaskBase : Task() {
    var info: AppUpdateInfoApi? = null
    val onInstallStatusChange = Signal<Int>()
    var installStatus = 0
        private set

    fun onInstallStatus(status: Int) {
        installStatus = status
        onInstallStatusChange.dispatch(status)
    }
}
