/*
 * Receives Firebase push messages and turns those with a notification payload into a system
 * notification. onMessageReceived drops empty messages and hands the rest to the app executor;
 * MessageDispatchTask then posts back to the main thread, where showNotification builds the
 * notification. Tapping it opens MainActivity with the message data as extras. On Android O and
 * later, the notification channel is created on first use and cached in a field for this service
 * instance.
 */
package yo.host.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import locale.FeatureFlags;

import app.util.PendingIntentFactory;

import java.util.Map;

import core.AppContext;
import core.Logger;
import core.DevFlags;

import yo.activity.MainActivity;
import yo.app.R;

public class YoFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Null until the first notification on API 26+; after that it is reused so the channel is
     * registered once per instance.
     */
    private NotificationChannel channel;

    final void showNotification(RemoteMessage message) {
        // getNotification() is non-null here because onMessageReceived filters out messages
        // without it.
        String title = message.getNotification().getTitle();
        String body = message.getNotification().getBody();
        String sound = message.getNotification().getSound();
        Map<String, String> data = message.getData();

        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Each data pair becomes a string extra, so MainActivity receives the push payload when
        // the user taps.
        for (Map.Entry<String, String> e:data.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        // Request code 0 and one shared notification id mean each new push replaces the previous
        // notification and its intent; FLAG_UPDATE_CURRENT puts the new extras in that intent.
        PendingIntent pendingIntent = PendingIntentFactory.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_app_transparent)
                .setLargeIcon(icon)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // The sound is left out of the defaults and set below only when the message names one.
        builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);

        if (sound != null) {
            // getIdentifier returns 0 when no raw resource has that name. The code then falls back
            // to chimes_notification, and if that is missing too, no sound is set.
            int soundId = getResources().getIdentifier(sound, "raw", getPackageName());
            if (soundId == 0) {
                soundId = getResources().getIdentifier("chimes_notification", "raw", getPackageName());
            }
            if (soundId != 0) {
                Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + soundId);
                builder.setSound(soundUri);
            }
        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channel == null) {
                String name = FeatureFlags.get("News and discounts");
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                channel = new NotificationChannel("firebase", name, importance);
                manager.createNotificationChannel(channel);
            }
            builder.setChannelId(channel.getId());
        }

        int id = 20;
        manager.notify(id, builder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Logger.log("YoFirebaseMessagingService.onMessageReceived()");
        if (message == null) return;
        // Data-only pushes carry no notification block and are ignored.
        if (message.getNotification() == null) return;



        // Runs on the executor first; the task then posts to the main thread before building the
        // notification.
        AppContext
                .getInstance()
                .getExecutor()
                .execute(new MessageDispatchTask(this, message));


    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // The token is logged only in debug builds.
        if (DevFlags.isDebug) Logger.log("Firebase token or androidAppInstanceId=" + s);
    }
}
