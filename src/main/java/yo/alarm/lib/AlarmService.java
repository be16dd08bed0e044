package yo.alarm.lib;

import alarm.RingtonePlayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import app.util.NotificationUtils;

import clock.TaskExecutor;

import deskclock.AlarmLog;

import locale.FeatureFlags;

import sound.Ringtones;

import yo.app.R;
import yo.host.ui.alarm.AlarmListActivity;

/**
 * The alarm module's service: rings the alarm's ringtone, for at most RING_TIME, in the foreground
 * with a notification on the "alarms" channel that shows the alarm's time and label, opens the
 * alarm list and stops the ringing. The host gives it the executor its tasks run through.
 */
public class AlarmService extends Service {
    /**
     * The host must set this before the service starts, because onStartCommand uses it.
     */
    public static TaskExecutor taskExecutor;
    public static boolean debug = false;

    /** The ringtone uri of the alarm that rings, as a string. */
    public static final String EXTRA_RINGTONE = "ringtone";
    /** The alarm's time and label, as its notification shows them. */
    public static final String EXTRA_TIME = "time";
    public static final String EXTRA_LABEL = "label";
    /** The notification's action: stops the ringing. */
    public static final String ACTION_STOP = "yo.alarm.lib.action.STOP";
    /** The channel of ringing alarms, which AlarmClockGuide asks to keep on. */
    public static final String CHANNEL_ID = "alarms";
    /**
     * The id is fixed, so each ring replaces the one notification.
     */
    private static final int NOTIFICATION_ID = 2;
    /**
     * This is ten minutes.
     */
    private static final long RING_TIME = 10 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private RingtonePlayer player;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A dismiss stops the player and the service without posting the notification again.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            if (player != null) player.stop();
            stopSelf();
            return START_NOT_STICKY;
        }
        // The service goes to the foreground before the ringtone starts, so the notification is up
        // at once.
        startForeground(NOTIFICATION_ID, buildNotification(intent));
        // When there is no intent or no ringtone extra, Ringtones.SILENT_URI is played.
        String ringtone = intent != null ? intent.getStringExtra(EXTRA_RINGTONE) : null;
        taskExecutor.execute(() -> ring(ringtone == null ? Ringtones.SILENT_URI : Uri.parse(ringtone)));
        return START_NOT_STICKY;
    }

    private void ring(Uri ringtone) {
        if (debug) AlarmLog.log("ring: %s", ringtone);
        // There is one player per service, and later rings reuse it.
        if (player == null) player = new RingtonePlayer(this);
        player.play(ringtone);
        // A new ring restarts the ten-minute limit instead of adding a second one.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::stopSelf, RING_TIME);
    }

    private Notification buildNotification(Intent intent) {
        String name = FeatureFlags.get("Alarm Clock");
        NotificationUtils.createNotificationChannel(this, CHANNEL_ID, name, name, NotificationManager.IMPORTANCE_HIGH);
        // Android 12 and later need a mutability flag on every pending intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Both pending intents use request code 0, but one is for a service and the other for an
        // activity, so neither replaces the other.
        PendingIntent stop = PendingIntent.getService(this, 0, new Intent(this, AlarmService.class).setAction(ACTION_STOP), flags);
        PendingIntent list = PendingIntent.getActivity(this, 0, new Intent(this, AlarmListActivity.class), flags);
        // Without an intent, the title is the channel name and there is no text.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_app_transparent)
                .setContentTitle(intent != null ? intent.getStringExtra(EXTRA_TIME) : name)
                .setContentText(intent != null ? intent.getStringExtra(EXTRA_LABEL) : null)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(list)
                .addAction(0, FeatureFlags.get("Dismiss"), stop)
                .build();
    }

    @Override
    public void onDestroy() {
        // Drops the pending stop, so it cannot run after the service is gone.
        handler.removeCallbacksAndMessages(null);
        if (player != null) player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only and offers no binding.
        return null;
    }
}
