package alarm;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

import deskclock.AlarmLog;

import java.io.IOException;

import sound.Ringtones;

/** Plays a ringtone in a loop on the alarm stream through a media player, one at a time. */
public class RingtonePlayer {
    private final Context context;
    private MediaPlayer player;

    public RingtonePlayer(Context context) {
        this.context = context;
    }

    /** Stops what plays and plays the ringtone of the uri; silence plays nothing. */
    public void play(Uri uri) {
        // Stopped first, so at most one player is held.
        stop();
        Uri source = Ringtones.getPlayableUri(context, uri);
        // A null uri from Ringtones means silence: nothing plays and no player is made.
        if (source == null) return;
        MediaPlayer player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        player.setLooping(true);
        try {
            player.setDataSource(context, source);
            player.prepare();
            player.start();
            // Stored only once it has started, so stop never sees a player that failed.
            this.player = player;
        } catch (IOException | RuntimeException e) {
            AlarmLog.log("play: %s can not be played: %s", source, e);
            // A player that failed in setup is released here and never kept.
            player.release();
        }
    }

    public void stop() {
        if (player == null) return;
        player.stop();
        player.release();
        player = null;
    }

    public void release() {
        stop();
    }
}
