package yo.lib.mp.gl.landscape.core

import core.Dispatcher
import rs.lib.mp.pixi.DobNode
import java.io.File
import java.net.URL
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.pixi.ImageLoaderFactory
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfo as ModelInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * Brings the files of a photo landscape and makes its definition and art. A remote landscape's
 * manifest and photo are downloaded into its folder when they are not there or a newer version
 * waits (redownloadPending); when they are there, the server is asked for its version
 * (RemoteLandscapeInfoTask). An own landscape's are in its folder. The manifest is read into its
 * info, and the photo (photo.png where the sky was erased, else photo.jpg) is the art's "land".
 */
class PhotoLandscapeLoadTask(private val renderer: Renderer, private val id: String) : CompositeTask() {
    /** The photo landscape's definition, once loaded. */
    var definition: LandscapeInfo? = null
        private set
    var spriteTree: SpriteTree? = null
        private set
    private lateinit var photoTask: TextureLoadTask

    override fun doInit() {
        // A landscape not yet in the collection gets a new info, put there so the manifest task
        // and doFinish find it by id.
        val info = LandscapeInfoCollection.getOrNull(id) ?: ModelInfo(id).also { LandscapeInfoCollection.put(it) }
        // An own landscape must have a local path; checkNotNull throws IllegalStateException
        // without one.
        val folder = if (ModelInfo.isRemote(id)) LandscapeServer.getLandscapeDirForRemoteLandscape(id) else File(checkNotNull(info.localPath))
        // Download when a newer version waits or any of FILES is missing. An own landscape is
        // never downloaded.
        val download = ModelInfo.isRemote(id) && (info.redownloadPending || FILES.any { !File(folder, it).exists() })
        // Added first and SUCCESSIVE, so the manifest is read only once the files are in the
        // folder.
        if (download) add(DownloadTask(folder, info), false, SUCCESSIVE)
        add(LandscapeManifestLoadTask(id), false, SUCCESSIVE)
        // The server's version is asked for only when nothing was downloaded in this load.
        if (ModelInfo.isRemote(id) && !download) add(RemoteLandscapeInfoTask(id), true, SUCCESSIVE)
        // photo.png wins when it exists. photo.jpg is the fallback and the only photo that is
        // downloaded.
        val photo = File(folder, "photo.png").takeIf { it.exists() } ?: File(folder, "photo.jpg")
        photoTask = ImageLoaderFactory.createFromPath(renderer, photo.path)
        add(photoTask, false, SUCCESSIVE)
    }

    override fun doFinish(e: TaskEvent) {
        // On failure, definition and spriteTree stay null.
        if (!isSuccess) return
        val texture = photoTask.requireTexture()
        val manifest = buildJsonObject {
            put("id", id)
            // Uses the manifest's name, or the id when it has none.
            put("name", LandscapeInfoCollection.get(id).manifest.name ?: id)
            put("width", texture.width.toString())
            put("height", texture.height.toString())
            // a photo names no horizon: its bottom stands for it
            put("horizonLevel", texture.height.toString())
        }
        definition = LandscapeInfo({ PhotoLandscape() }, manifest.toString())
        // A single image named "land" that covers the whole texture from (0, 0). For example, a
        // 1200×800 photo gives a 1200×800 region.
        val land = """{"children": [{"name": "land", "type": "image", "x": 0, "y": 0, "region": {"x": 0, "y": 0, "width": ${texture.width}, "height": ${texture.height}}}]}"""
        spriteTree = SpriteTree(texture, DobNode(JsonUtil.parseObject(land)))
    }

    /** Downloads a remote landscape's files from the landscape server into its folder. */
    private inner class DownloadTask(private val folder: File, private val info: ModelInfo) : Task() {
        override fun doStart() {
            Dispatcher.thread.post {
                val error = try {
                    folder.mkdirs()
                    for (name in FILES) {
                        // Each file is written under a ".part" name and renamed only once
                        // complete. An interrupted download leaves no file under the real name, so
                        // the next load sees it as missing.
                        val temp = File(folder, "$name.part")
                        URL(LandscapeServer.createFileDownloadUri(id, name)).openStream().use { input -> temp.outputStream().use { input.copyTo(it) } }
                        // A failed rename becomes the download's error, like any other exception.
                        if (!temp.renameTo(File(folder, name))) throw IllegalStateException("can't write $name")
                    }
                    null
                } catch (e: Exception) {
                    RsError("error", "Landscape download error", "$id: $e")
                }
                // The result is handed back to the task's thread. A task that has finished in the
                // meantime ignores it.
                threadController.post {
                    if (isFinished) return@post
                    if (error != null) {
                        errorFinish(error)
                        return@post
                    }
                    // Cleared only after every file is in place, so a failed download is tried
                    // again on the next load.
                    info.redownloadPending = false
                    done()
                }
            }
        }
    }

    companion object {
        private val FILES = listOf(LandscapeManifestLoadTask.FILE_NAME, "photo.jpg")
    }
}
