package sound;

import android.content.Context;
import android.net.Uri;

import deskclock.AlarmListFragment;

import yo.app.R;

/**
 * The alarm ringtones besides the system's: silence, and the app's own sound, a raw resource
 * named by the clock provider's ringtones uri.
 */
public class Ringtones {
    public static final Uri SILENT_URI = Uri.parse("silent");

    /** What a media player plays for a ringtone uri: null for silence. */
    public static Uri getPlayableUri(Context context, Uri uri) {
        // Both null and the silent uri mean silence: the caller gets null and plays nothing.
        if (uri == null || SILENT_URI.equals(uri)) return null;
        if (AlarmListFragment.YOWINDOW_RINGTONE_URI.equals(uri)) {
            // The app's own tone is played from its raw resource, addressed by package name and
            // resource id.
            return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm_tone);
        }
        // Any other uri, such as a system ringtone, is played as given.
        return uri;
    }
}
