package yo.alarm.lib;

import alarm.RingtonePlayer;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import clock.TaskExecutor;

import deskclock.AlarmLog;

import sound.Ringtones;

/**
 * The alarm module's service: rings the alarm's ringtone, for at most RING_TIME. The host gives
 * it the executor its tasks run through.
 */
public class AlarmService extends Service {
    public static TaskExecutor taskExecutor;
    public static boolean debug = false;

    /** The ringtone uri of the alarm that rings, as a string. */
    public static final String EXTRA_RINGTONE = "ringtone";
    private static final long RING_TIME = 10 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private RingtonePlayer player;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String ringtone = intent != null ? intent.getStringExtra(EXTRA_RINGTONE) : null;
        taskExecutor.execute(() -> ring(ringtone == null ? Ringtones.SILENT_URI : Uri.parse(ringtone)));
        return START_NOT_STICKY;
    }

    private void ring(Uri ringtone) {
        if (debug) AlarmLog.log("ring: %s", ringtone);
        if (player == null) player = new RingtonePlayer(this);
        player.play(ringtone);
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::stopSelf, RING_TIME);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (player != null) player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
