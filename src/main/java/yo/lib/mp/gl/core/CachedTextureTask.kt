package yo.lib.mp.gl.core

import app.texture.BitmapTextureLoadTask
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.TextureLoadTask
import yo.lib.mp.model.appdata.AppdataFileDownloadTask

/**
 * A texture of an app data file: the file is brought into the app's cache (kept for the maximum
 * age), then its image is loaded, [intervalMs] after the download, so that several loads spread
 * out over frames. The caller uploads the texture.
 */
class CachedTextureTask(private val renderer: Renderer, private val path: String, private val maxAgeMs: Long) : TextureLoadTask() {
    var intervalMs = 0

    override fun doStart() {
        val download = AppdataFileDownloadTask(path, maxAgeMs)
        download.setOnFinishCallbackFun {
            // A task already finished, by cancel, ignores the download.
            if (isFinished) return@setOnFinishCallbackFun
            val error = download.error
            if (error != null) {
                errorFinish(error)
                return@setOnFinishCallbackFun
            }
            // The image loads intervalMs after the download, so several loads spread over frames;
            // 0 still posts it.
            threadController.postDelayed({ loadImage(download.getResultFile().path) }, intervalMs.toLong())
        }
        download.start()
    }

    private fun loadImage(file: String) {
        // The task may have finished while the load waited.
        if (isFinished) return
        val loader = BitmapTextureLoadTask(renderer, file, null)
        loader.setOnFinishCallbackFun {
            if (isFinished) return@setOnFinishCallbackFun
            val error = loader.error
            if (error != null) {
                errorFinish(error)
            } else {
                // The texture is handed over unloaded; the caller uploads it.
                texture = loader.texture
                done()
            }
        }
        loader.start()
    }
}
