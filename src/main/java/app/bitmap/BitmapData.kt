package app.bitmap

import java.nio.Buffer
import java.nio.ByteBuffer

/** Decoded pixels in a direct buffer, 4 bytes a pixel for RGBA, 1 for GRAYSCALE. */
class BitmapData(val width: Int, val height: Int, val colorType: ColorType, private var buffer: ByteBuffer?) {
    enum class ColorType { RGBA, GRAYSCALE }
    /**
     * identityHashCode tells apart buffers of the same size, as in "512x256@12345".
     */
    private val key = "${width}x$height@${System.identityHashCode(this)}"

    init {
        // Only a buffer that is held is counted; a null one never enters keys.
        if (buffer != null) keys.add(key)
    }

    /** The pixels, or null once released. */
    fun buffer(): Buffer? = buffer

    val byteCount: Int get() = buffer?.capacity() ?: 0

    /** Lets the pixels go; [name] tells the log whose they were. */
    fun release(name: String) {
        if (BitmapLoader.logEnabled) core.Logger.debug("BitmapData.release(), $name")
        buffer = null
        // A second release finds no key and changes nothing.
        keys.remove(key)
    }

    companion object {
        private val keys = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

        /** The number of pixel buffers in memory, not released. */
        @JvmStatic
        val keysCount: Long
            get() = keys.size.toLong()

        /** The pixel buffers in memory, one "WxH@id" a line. */
        @JvmStatic
        fun getKeys(): String = keys.joinToString("\n")
    }
}
