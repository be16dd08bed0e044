/*
 * Drives AppUpdateController through the FakeAppUpdateManager it exposes. Each test sets what the
 * store offers and steps the user's choice and the download's progress. Idling the main looper
 * lets the controller react before the test checks which update flow is shown.
 */
package app.update

import android.app.Activity
import android.os.Looper
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import core.AppContext
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The in-app update asked of the store's stand-in (the library's fake update manager). */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private lateinit var controller: AppUpdateController
    private lateinit var store: FakeAppUpdateManager
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        AppContext.init(RuntimeEnvironment.getApplication())
        controller = AppUpdateController()
        store = controller.appUpdateManager as FakeAppUpdateManager
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun anOfferedUpdateIsStartedAndInstalledOnceDownloaded() {
        // Offers an update with available version code 2.
        store.setUpdateAvailable(2)
        controller.start(activity)
        idle()
        // Starting the controller alone must reach the flexible flow's confirmation dialog.
        assertTrue("the flexible flow asks the user", store.isConfirmationDialogVisible)
        store.userAcceptsUpdate()
        store.downloadStarts()
        store.downloadCompletes()
        idle()
        // Once the download completes, the controller is expected to complete the update, which
        // shows the install splash screen.
        assertTrue("the downloaded update is installed", store.isInstallSplashScreenVisible)
    }

    @Test
    fun noUpdateIsStartedWhenNoneIsOffered() {
        controller.start(activity)
        idle()
        assertFalse(store.isConfirmationDialogVisible)
        assertFalse(store.isImmediateFlowVisible)
    }

    @Test
    fun aCancelledUpdateIsNotInstalled() {
        store.setUpdateAvailable(2)
        controller.start(activity)
        idle()
        store.userAcceptsUpdate()
        store.downloadStarts()
        // Cancelling mid-download must keep the later completion from leading to an install.
        controller.cancel()
        store.downloadCompletes()
        idle()
        assertFalse(store.isInstallSplashScreenVisible)
    }
}
