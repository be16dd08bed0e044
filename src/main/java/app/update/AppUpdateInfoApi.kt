package app.update

/** What the store tells of an update of the app: its availability, the update types it allows and its install status. */
interface AppUpdateInfoApi {
    fun isUpdateTypeAllowed(updateType: Int): Boolean

    fun getInstallStatus(): Int

    fun getUpdateAvailability(): Int
}
