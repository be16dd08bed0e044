package app.actions

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import catalog.LandscapeCard
import core.AppContext
import core.Dispatcher
import core.Logger
import java.io.File
import java.net.URL
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.event.Signal
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * Loads a landscape's cover in high resolution, off the main thread: a remote landscape's photo
 * from the landscape server into the landscape's folder (once), a native landscape's from the
 * assets. [onCoverLoaded] gives the bitmap, or null when it could not be had.
 */
class CoverActions {
    val loadingState = ObservableValue(false)
    val onCoverLoaded = Signal<Bitmap?>()
    private var disposed = false

    fun load(item: LandscapeCard) {
        loadingState.setValue(true)
        // Download and decode run off the main thread; the result comes back on the app's handler.
        Dispatcher.thread.post {
            val bitmap = try {
                read(item.landscapeId)
            } catch (e: Exception) {
                Logger.warn("CoverActions: ${item.landscapeId}: $e")
                null
            }
            AppContext.get().handler.post {
                // After dispose the state is disposed and the signal has no listeners, so nothing
                // is set or dispatched.
                if (disposed) return@post
                loadingState.setValue(false)
                onCoverLoaded.dispatch(bitmap)
            }
        }
    }

    private fun read(id: String): Bitmap? {
        if (LandscapeInfo.isNative(id)) {
            return AppContext.get().context.assets.open("landscape/cover/${NativeLandscapeIds.findShortId(id)}.jpg").use { BitmapFactory.decodeStream(it) }
        }
        // A landscape that is neither native nor remote has no cover.
        if (!LandscapeInfo.isRemote(id)) return null
        val file = File(LandscapeServer.getLandscapeDirForRemoteLandscape(id), PHOTO)
        if (!file.exists()) {
            file.parentFile?.mkdirs()
            // Written to a .part file and renamed afterwards, so a broken download never leaves a
            // photo.jpg that passes the exists check.
            val part = File(file.path + ".part")
            URL(LandscapeServer.createFileDownloadUri(id, PHOTO)).openStream().use { input -> part.outputStream().use { input.copyTo(it) } }
            part.renameTo(file)
        }
        // decodeFile gives null for a file that is not an image.
        return BitmapFactory.decodeFile(file.path)
    }

    fun dispose() {
        disposed = true
        loadingState.dispose()
        onCoverLoaded.removeAll()
    }

    companion object {
        private const val PHOTO = "photo.jpg"

        /** The address of a native landscape's cover in the assets; null for other landscapes. */
        @JvmStatic
        fun findCoverUrl(item: LandscapeCard): String? =
            if (LandscapeInfo.isNative(item.landscapeId)) "file:///android_asset/landscape/cover/${NativeLandscapeIds.findShortId(item.landscapeId)}.jpg" else null
    }
}
