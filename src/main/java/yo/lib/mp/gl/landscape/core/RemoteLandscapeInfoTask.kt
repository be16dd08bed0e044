/*
 * Task that only accepts remote landscape ids. It downloads the landscape's manifest JSON from the
 * landscape server and compares its version with the locally stored manifest. If the server's
 * version is newer, the local info is flagged for a later redownload and the change is applied.
 */
package yo.lib.mp.gl.landscape.core

import kotlinx.serialization.json.JsonObject
import core.ErrorReporter
import rs.lib.mp.json.JsonLoadTask
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.LandscapeServer

class RemoteLandscapeInfoTask(private val landscapeId: String): CompositeTask() {
    private fun loadLandscapeInfo() {
        val url = LandscapeServer.resolvePhotoFileUrl(LandscapeServer.parseShortId(landscapeId), LandscapeManifestLoadTask.FILE_NAME)
        val loader = JsonLoadTask(url)
        // The check runs when the loader finishes. If no JSON came back, the local info is left
        // untouched.
        loader.onFinishCallback = Task.Callback {
            val json = loader.json
            if (json != null) {
                checkVersion(json)
            }
        }
        add(loader, false, "successive")
    }

    private fun checkVersion(json: JsonObject) {
        // A manifest with no "version" counts as 1. So with a local version of 1 nothing is
        // flagged, while a remote version of 3 against a local 2 sets redownloadPending.
        val version = JsonUtil.getInt(json, "version", 1)
        val info = LandscapeInfoCollection.get(landscapeId)
        if (info.manifest.version < version) {
            // mark for update if needed later
            info.redownloadPending = true
            info.apply()
        }
    }

    override fun doInit() {
        super.doInit()
        // The id is recorded with the error reporter before throwing, so the failure report shows
        // which landscape was rejected.
        if (!LandscapeInfo.isRemote(landscapeId)) {
            ErrorReporter.setKey("landscapeId", landscapeId)
            throw IllegalStateException("Only remote landscapes expected")
        }
        loadLandscapeInfo()
    }
}
