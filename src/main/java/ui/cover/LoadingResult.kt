package ui.cover

import android.graphics.Bitmap

/**
 * Represents the result of a cover loading operation.
 *
 * @property bitmap The loaded cover bitmap, or null if loading failed.
 * @property instantReveal True when the bitmap was loaded from the Picasso cache (OFFLINE path).
 */
data class LoadingResult(
    val bitmap: Bitmap?,
    val instantReveal: Boolean = false,
)
