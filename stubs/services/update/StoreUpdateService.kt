package update

import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager

/**
 * Stand-in for the store's in-app update service, which can't be had here: the app-update
 * library's own FakeAppUpdateManager. It offers no update; only a test's call offers one, and
 * it plays the flow (the user's answer, the download, the install) as the test tells it.
 */
object StoreUpdateService {
    fun create(context: Context): AppUpdateManager = FakeAppUpdateManager(context)
}
