/*
 * Starts the app the way Android does, through YoApplication and YoHost, and checks what startup
 * sets going. This covers the model load and its weather, a home info refresh on a new digest, and
 * the remote landscape cache purge. It also covers MainActivity's landscape stage, the
 * resource-failure dialog, a push notification and the ongoing notification service. loadModel
 * starts the load and waits for host.isReady. Tests that fetch weather call goOnline first so that
 * work needing a network is allowed to run.
 */
package app.host

import android.app.AlertDialog
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Looper
import app.village.VillageLandscape
import com.google.firebase.messaging.RemoteMessage
import core.AppContext
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import notification.OngoingNotificationController
import screen.HostScreen
import yo.activity.MainActivity
import yo.app.R
import yo.host.YoApplication
import yo.host.service.OngoingNotificationService
import yo.host.service.YoFirebaseMessagingService
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest

/** The program started as Android starts it: its Application, the host, the model load, MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoApplication::class)
class HostStartTest : AppTestBase() {

    /** Each test is a new start of the app in the same JVM: what the old one left in statics goes. */
    /** The device is on a validated network, so that work asking for one runs. */
    private fun goOnline() {
        // Sets both the NetworkInfo view and the active network's capabilities, so a check through
        // either API sees a validated Wi-Fi connection.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    private fun loadModel(): YoHost {
        val host = YoHost.getInstance()
        host.startModelLoad(null)
        // Waits up to the default 20 s; the assertion after it fails the test if the load never
        // finished.
        idleUntil { host.isReady }
        assertTrue(host.isReady)
        return host
    }

    @Test
    fun theApplicationStartsTheHostAndTheModelLoadsWithWeatherFromTheServer() {
        goOnline()
        assertTrue(YoHost.getInstance().getContext() is YoApplication)
        val host = loadModel()
        assertTrue(YoModel.options.isLoaded)
        assertNotNull(LocationInfoCollection.getOrNull("gn:2640729"))
        // 10000 m is the remote config's default transient weather radius, and it must have
        // reached the location manager.
        assertEquals("the remote config's defaults reach the model", 10000, host.model.locationManager.transientWeatherRadiusMeters)
        // The home's current weather can arrive after the host is ready, so the cache is polled
        // for it.
        idleUntil { WeatherManager.getCache().get("gn:2640729", "current") != null }
        assertNotNull("the home's weather came from the server", WeatherManager.getCache().get("gn:2640729", "current"))
    }

    @Test
    fun weatherWithANewDigestOfTheHomeDownloadsItsInfoAgain() {
        goOnline()
        val locations = loadModel().model.locationManager
        val stale = LocationInfo.parseJsonString("""{"server": {"id": "gn:703448", "name": "Kiev", "e_digest": "old"}}""")
        // The stale info is added and made the fixed home before its current weather loads. A
        // response digest other than "old" should cause the location's info to be downloaded
        // again.
        locations.addLocation(stale)
        locations.fixedHomeId = "gn:703448"
        WeatherManager.load(WeatherRequest("gn:703448", WeatherRequest.CURRENT))
        idleUntil { LocationInfoCollection.get("gn:703448").serverInfo.digest != "old" }
        val info = LocationInfoCollection.get("gn:703448")
        assertEquals("3e1b04f2a8c5d6e7f8091a2b3c4d5e6f_02:00", info.serverInfo.digest)
        assertEquals("Kyiv", info.formatTitle())
    }

    @Test
    fun optionsSavesPurgeUnusedRemoteLandscapesTwentySecondsLaterAndOnceADay() {
        val host = loadModel()
        val cache = File(LandscapeServer.getCachePath())
        File(cache, "used").mkdirs()
        File(cache, "unused").mkdirs()
        // Only "used" is bound to a location's landscape, so "unused" is the only folder the purge
        // may remove.
        LocationInfoCollection.get("gn:2640729").setLandscapeId(LandscapeInfo.remoteId("used"))

        YoModel.options.invalidate()
        // A 500 ms real-time wait, without moving the looper clock, shows that the purge does not
        // run at once.
        idleUntil(500) { !File(cache, "unused").exists() }
        assertTrue("not before 20 s", File(cache, "unused").exists())
        // Moving the looper clock 21 s past the save runs the delayed purge.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        idleUntil { !File(cache, "unused").exists() }
        assertFalse(File(cache, "unused").exists())
        assertTrue(File(cache, "used").exists())

        File(cache, "unused2").mkdirs()
        // This second save falls within the same simulated day, so 21 s later "unused2" is still
        // there.
        YoModel.options.invalidate()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        idleUntil(500) { !File(cache, "unused2").exists() }
        assertTrue("a day has not passed", File(cache, "unused2").exists())
        assertTrue(host.isReady)
    }

    @Test
    fun mainActivityShowsHostScreenWhoseStageLoadsTheVillageAndPlaysItWhileResumed() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.main_content) != null }
        val screen = activity.supportFragmentManager.findFragmentById(R.id.main_content) as HostScreen
        idleUntil { screen.glView != null }
        assertTrue(screen.glView!!.isAttachedToWindow)
        // the device gives the view its surface: the renderer makes the stage
        val renderer = screen.renderer!!
        giveSurface(renderer)
        // The stage exists only once the surface is given; its landscape then loads
        // asynchronously.
        val stage = renderer.getStage() as HostScreen.Stage
        idleUntil { stage.landscape != null }
        assertTrue(stage.landscape is VillageLandscape)
        assertTrue("played while resumed", stage.landscape!!.isPlay)
        controller.pause()
        idleUntil(5000) { !stage.landscape!!.isPlay }
        assertFalse("paused with the screen", stage.landscape!!.isPlay)
    }

    @Test
    fun aResourceFailureAtStartShowsTheIncompatibilityDialogInsteadOfTheContent() {
        // Marking uiAtlas as failed makes startup show a dialog titled ":(" plus the resource
        // name, and skip adding the content fragment.
        AppContext.failedResourceName = "uiAtlas"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(":( uiAtlas", shadowOf(dialog).title)
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.main_content))
    }

    @Test
    fun aPushMessageWithANotificationShowsItAndItOpensMainActivityWithTheData() {
        val service = Robolectric.buildService(YoFirebaseMessagingService::class.java).create().get()
        val message = Bundle().apply {
            // In Firebase Messaging, "gcm.n.e" set to "1" marks the message as carrying a
            // notification built from the title and body keys; "offer" is plain data.
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Sale")
            putString("gcm.n.body", "Half price")
            putString("offer", "42")
        }
        service.onMessageReceived(RemoteMessage(message))
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        idleUntil { notifications.getNotification(20) != null }
        val shown = notifications.getNotification(20)
        assertEquals("Sale", shadowOf(shown).contentTitle)
        val intent = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // The data key reaches the content intent as an extra of the same name.
        assertEquals("42", intent.getStringExtra("offer"))
    }

    @Test
    fun theOngoingNotificationOptionStartsItsServiceWhichShowsTheHome() {
        val app = RuntimeEnvironment.getApplication()
        // Enabling the ongoing notification in options.json before the load makes the loaded model
        // start OngoingNotificationService.
        File(app.filesDir, "options.json").writeText("""{"ongoingNotification": {"enabled": true}}""")
        loadModel()
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        assertEquals(OngoingNotificationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // The recorded start only names the service, so the test builds and creates it by hand to
        // check its foreground notification.
        val service = Robolectric.buildService(OngoingNotificationService::class.java).create().get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(OngoingNotificationController.NOTIFICATION_ID)
        // The shown text is the home location's name, "Oxford".
        assertEquals("Oxford", shadowOf(shown).contentText)
    }
}
