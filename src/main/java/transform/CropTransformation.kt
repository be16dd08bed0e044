package transform

import android.graphics.Bitmap
import com.squareup.picasso.Transformation

/**
 * Crops a bitmap to [width] x [height] pixels (0 keeps the bitmap's own), keeping the given [side]
 * of it.
 */
class CropTransformation(private val width: Int, private val height: Int, private val side: Side) : Transformation {
    /**
     * Only the horizontal offset depends on the side.
     */
    enum class Side { LEFT, CENTER, RIGHT }

    override fun transform(source: Bitmap): Bitmap {
        // Never larger than the source, so the offsets below are never negative.
        val w = if (width > 0) minOf(width, source.width) else source.width
        val h = if (height > 0) minOf(height, source.height) else source.height
        val x = when (side) {
            Side.LEFT -> 0
            Side.CENTER -> (source.width - w) / 2
            Side.RIGHT -> source.width - w
        }
        // The crop is always centred vertically.
        val result = Bitmap.createBitmap(source, x, (source.height - h) / 2, w, h)
        // Picasso expects the source recycled when another bitmap is returned, and createBitmap
        // can return the source itself when nothing is cut.
        if (result != source) source.recycle()
        return result
    }

    override fun key(): String = "crop($width, $height, $side)"
}
