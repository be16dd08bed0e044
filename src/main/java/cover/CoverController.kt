package cover

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import catalog.LandscapeCard
import core.Dispatcher
import java.io.File
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Size
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Loads the cover of a landscape of the user's own (its picture, photo.png, else its photo) or of a
 * content URL, off the main thread, cropped to [setSize]; [onResult] gives it, or null.
 */
class CoverController(private val context: Context) {
    val onResult = Signal<Bitmap?>()
    private var size = Size(0, 0)
    private var disposed = false

    fun setSize(size: Size) {
        this.size = size
    }

    fun load(item: LandscapeCard) {
        val id = item.landscapeId
        Dispatcher.thread.post {
            val bitmap = try {
                // The size is read when the task runs, not when load is called; extractThumbnail
                // scales and centre-crops to it.
                read(id)?.let { ThumbnailUtils.extractThumbnail(it, size.width, size.height) }
            } catch (e: Exception) {
                // Any failure to read, decode or crop becomes a null result.
                null
            }
            // The result goes back on the main thread and is dropped if dispose came first.
            context.mainExecutor.execute { if (!disposed) onResult.dispatch(bitmap) }
        }
    }

    private fun read(id: String): Bitmap? {
        // A content URL is read through the content resolver; null when it cannot be opened or
        // decoded.
        if (LandscapeInfo.isContentUrl(id)) return context.contentResolver.openInputStream(Uri.parse(id))?.use { BitmapFactory.decodeStream(it) }
        val folder = File(id.removePrefix("file://"))
        // photo.png wins when present; otherwise photo.jpg, which decodes to null if it is
        // missing.
        val file = File(folder, "photo.png").takeIf { it.exists() } ?: File(folder, "photo.jpg")
        return BitmapFactory.decodeFile(file.path)
    }

    fun dispose() {
        disposed = true
        onResult.removeAll()
    }
}
