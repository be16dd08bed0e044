package app.bitmap

import java.nio.Buffer
import java.nio.ByteBuffer

/** Decoded pixels in a direct buffer, 4 bytes a pixel for RGBA, 1 for GRAYSCALE. */
class BitmapData(val width: Int, val height: Int, val colorType: ColorType, private var buffer: ByteBuffer?) {
    enum class ColorType { RGBA, GRAYSCALE }

    /** The pixels, or null once released. */
    fun buffer(): Buffer? = buffer

    val byteCount: Int get() = buffer?.capacity() ?: 0

    /** Lets the pixels go; [name] tells the log whose they were. */
    fun release(name: String) {
        if (BitmapLoader.isLogEnabled()) core.Logger.debug("BitmapData.release(), $name")
        buffer = null
    }
}
