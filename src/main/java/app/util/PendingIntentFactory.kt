package app.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/** Pending intents that are immutable where Android asks for it (API 23 and later). */
object PendingIntentFactory {
    @JvmStatic
    fun getActivity(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent =
        PendingIntent.getActivity(context, requestCode, intent, withImmutable(flags))

    private fun withImmutable(flags: Int): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags or PendingIntent.FLAG_IMMUTABLE else flags
}
