package androidutils

import android.widget.Toast

/**
 * Maps a long-or-short flag to Toast's length constant.
 */
object ToastUtils {
    /** The toast length for a long message or a short one. */
    fun toLength(long: Boolean): Int = if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
}
