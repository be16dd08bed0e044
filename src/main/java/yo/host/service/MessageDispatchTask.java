/*
 * Moves a received push message from a background executor onto the main-thread runner, where a
 * ShowNotificationTask asks the messaging service to display it.
 */
package yo.host.service;

import com.google.firebase.messaging.RemoteMessage;

import app.host.YoHost;

class MessageDispatchTask implements Runnable {
    final YoFirebaseMessagingService service;
    final RemoteMessage message;

    MessageDispatchTask(YoFirebaseMessagingService service, RemoteMessage message) {
        this.service = service;
        this.message = message;
    }

    @Override
    public void run() {
        YoHost.getInstance().mainThreadRunner.post(new ShowNotificationTask(this));
    }
}
