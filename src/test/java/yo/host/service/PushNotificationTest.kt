/*
 * Builds the messaging service under Robolectric and feeds it two pushes through showNotification.
 * It then reads the notification posted under id 20 and checks that its tap intent carries the
 * second push's offer extra, so a later push must replace the earlier push's data.
 */
package yo.host.service

import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The notification that a push brings, and the app's launch that its tap starts. */
@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
    /**
     * Wraps a Bundle of message keys in a RemoteMessage; only the offer value differs between
     * calls, so it alone tells the two pushes apart.
     */
    private fun push(service: YoFirebaseMessagingService, offer: String) = service.showNotification(RemoteMessage(Bundle().apply {
        putString("gcm.n.e", "1"); putString("gcm.n.title", "News"); putString("offer", offer)
    }))

    @Test
    fun aSecondPushsTapOpensTheAppWithItsOwnData() {
        val service = Robolectric.buildService(YoFirebaseMessagingService::class.java).get()
        push(service, "first")
        push(service, "second")
        val manager = service.getSystemService(NotificationManager::class.java)
        val tap = shadowOf(shadowOf(manager).getNotification(20).contentIntent).savedIntent
        assertEquals("second", tap.getStringExtra("offer"))
    }
}
