package app.bitmap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import core.AppContext
import core.Dispatcher
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap

/**
 * Decodes images from the APK assets (a relative path) or from files (an absolute path), and
 * keeps decoded images that were loaded ahead with [loadPath] until a [BitmapLoadTask] takes
 * them.
 */
object BitmapLoader {
    /**
     * Keyed by the path string exactly as passed, so a load takes a cached image only under the
     * same string.
     */
    private val cache = ConcurrentHashMap<String, BitmapData>()

    /** Whether the loads and the cache are logged. */
    @JvmField
    var logEnabled = false

    /** Decodes the image on the dispatcher thread and keeps it for the next load of the path. */
    fun loadPath(path: String) {
        Dispatcher.thread.post {
            try {
                // A second loadPath of the same path replaces the image still waiting.
                cache[path] = decode(path, AppContext.get().context)
            } catch (e: Exception) {
                core.Logger.warn("BitmapLoader.loadPath(), $path: $e")
            }
        }
    }

    /** The image kept for the path, taken out of the cache, or null. */
    fun take(path: String): BitmapData? = cache.remove(path)

    /** Whether decoded images wait in the cache, not taken by a load. */
    @JvmStatic
    fun hasItems(): Boolean = cache.isNotEmpty()

    @JvmStatic
    fun dumpState(): String {
        val lines = cache.entries.map { "${it.key}: ${it.value.width}x${it.value.height}, ${it.value.byteCount} bytes" }
        return "cached=${cache.size}, bytes=${cache.values.sumOf { it.byteCount }}\n" + lines.joinToString("\n")
    }

    /** Decodes an image into straight-alpha RGBA pixels; throws FileNotFoundException when it is missing. */
    fun decode(path: String, context: Context): BitmapData {
        val options = BitmapFactory.Options()
        // Left unpremultiplied, so color channels keep their values whatever the alpha.
        options.inPremultiplied = false
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        val bitmap = open(path, context).use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IllegalStateException("Not an image: $path")
        // 4 bytes a pixel for ARGB_8888. Example: 256x128 needs 131,072 bytes.
        val buffer = ByteBuffer.allocateDirect(bitmap.width * bitmap.height * 4).order(ByteOrder.nativeOrder())
        bitmap.copyPixelsToBuffer(buffer)
        // Rewound so readers start at the first pixel.
        buffer.position(0)
        val data = BitmapData(bitmap.width, bitmap.height, BitmapData.ColorType.RGBA, buffer)
        // The pixels are in the buffer now, so the Bitmap is freed at once.
        bitmap.recycle()
        if (logEnabled) core.Logger.debug("BitmapLoader.decode(), $path, ${data.width}x${data.height}")
        return data
    }

    /**
     * A path starting with / is a file, anything else an asset. Any IOException opening an asset
     * counts as missing, so BitmapLoadTask tries its secondary path.
     */
    private fun open(path: String, context: Context): InputStream =
        if (path.startsWith("/")) FileInputStream(File(path))
        else try {
            context.assets.open(path)
        } catch (e: java.io.IOException) {
            throw FileNotFoundException(path)
        }
}
