package app.actions

import android.content.Context

/** The sizes of a landscape card's pictures. */
object CoverSizes {
    /** The edge of a card's square thumbnail, 120 dp, in pixels. */
    @JvmStatic
    fun getThumbnailSize(context: Context): Int = (120 * context.resources.displayMetrics.density).toInt()
}
