package yo.lib.mp.model.landscape

import java.io.File
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonLoadTask
import rs.lib.mp.task.Task

/**
 * Reads a landscape's manifest ("landscape.ywlj") into its info, which it puts in the collection
 * when missing: a remote landscape's from its downloaded copy, else from the landscape server; a local one's from its folder.
 * Native landscapes have theirs from the start (NativeLandscapeInfoLoader).
 */
class LandscapeManifestLoadTask(private val landscapeId: String) : Task() {
    override fun doStart() {
        // A landscape with no info gets a fresh one in the collection before anything loads, so it
        // stays there even when the load fails.
        val info = LandscapeInfoCollection.getOrNull(landscapeId) ?: LandscapeInfo(landscapeId).also { LandscapeInfoCollection.put(it) }
        val path = when {
            // The downloaded copy comes first. Only when that file is missing is the manifest
            // fetched from the landscape server.
            LandscapeInfo.isRemote(landscapeId) -> File(LandscapeServer.getLandscapeDirForRemoteLandscape(landscapeId), FILE_NAME).takeIf { it.exists() }?.path
                ?: LandscapeServer.resolvePhotoFileUrl(LandscapeServer.parseShortId(landscapeId), FILE_NAME)
            else -> info.localPath?.let { "$it/$FILE_NAME" }
        }
        // Only a non-remote landscape with no localPath gets here. It has nowhere to read a
        // manifest from.
        if (path == null) {
            errorFinish(RsError("error", "No manifest for $landscapeId"))
            return
        }
        val loader = JsonLoadTask(path)
        loader.onFinishSignal.add {
            val json = loader.json
            // If the task finished while loading, the manifest is dropped and the info is left as
            // it was.
            if (isFinished) return@add
            if (json == null) {
                errorFinish(loader.error ?: RsError("error", "No manifest for $landscapeId"))
                return@add
            }
            info.manifest.read(json)
            // hasManifest is set only after the manifest has read the JSON, and before apply.
            info.hasManifest = true
            info.apply()
            done()
        }
        loader.start()
    }

    companion object {
        const val FILE_NAME = "landscape.ywlj"
    }
}
