/*
 * Copies a landscape's cover into the cache on a background thread, then on the UI thread either
 * calls onError or passes a share chooser to onStartActivity. onProgress brackets the copy, and
 * dispose only silences the UI-thread step; the copy itself still runs.
 */
package cardview

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import catalog.LandscapeCard
import config.LibConfig
import core.Dispatcher
import java.io.File
import java.io.InputStream
import locale.FeatureFlags
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * Shares a landscape's cover, with its name: a copy of the cover (a remote landscape's downloaded
 * photo, a native one's from the assets) in the cache, for the app that the user picks.
 */
class MyLandscapeCoverShareController(private val activity: Activity) {
    var onError: (String?) -> Unit = {}
    var onProgress: (Boolean) -> Unit = {}
    var onStartActivity: (Intent) -> Unit = {}
    private var disposed = false

    fun share(item: LandscapeCard) {
        onProgress(true)
        // Every share writes this same path, so a later share overwrites the earlier copy.
        val file = File(activity.cacheDir, "share/cover.jpg")
        Dispatcher.thread.post {
            // ok is false when openCover gives null or when opening or copying throws.
            val ok = try {
                openCover(item.landscapeId)?.use { input ->
                    file.parentFile?.mkdirs()
                    file.outputStream().use { input.copyTo(it) }
                } != null
            } catch (e: Exception) {
                false
            }
            activity.runOnUiThread {
                // After dispose, no callback runs, not even onProgress(false).
                if (disposed) return@runOnUiThread
                onProgress(false)
                if (!ok) {
                    onError(null)
                    return@runOnUiThread
                }
                // The read grant flag lets the picked app open this FileProvider URI; an empty
                // title is sent as the translated "Landscape".
                val uri = FileProvider.getUriForFile(activity, LibConfig.fileProviderAuthority, file)
                val intent = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_TEXT, item.title.ifEmpty { FeatureFlags.translate("Landscape") })
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                onStartActivity(Intent.createChooser(intent, null))
            }
        }
    }

    /**
     * Native covers come from the assets by short id, and remote ones from the downloaded photo. A
     * missing photo or any other id gives null.
     */
    private fun openCover(id: String): InputStream? = when {
        LandscapeInfo.isNative(id) -> activity.assets.open("landscape/cover/${NativeLandscapeIds.findShortId(id)}.jpg")
        LandscapeInfo.isRemote(id) -> File(LandscapeServer.getLandscapeDirForRemoteLandscape(id), "photo.jpg").takeIf { it.exists() }?.inputStream()
        else -> null
    }

    fun dispose() {
        disposed = true
    }
}
