/*
 * Creates a notification channel on Android 8 and later, skipping creation when a channel with the
 * same id already exists; on older versions nothing is created.
 */
package app.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationUtils {

    public static void createNotificationChannel(Context context,
                                                 String channelId,
                                                 String channelName,
                                                 String channelDescription,
                                                 int importance) {

        // The manager is fetched on every version but used only from API 26, where channels exist.
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Because of this check, an existing channel keeps its name, description and
            // importance even if different values are passed in.
            if (notificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
                channel.setDescription(channelDescription);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
