package landscapeinfo

import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds

/** Puts the infos of the landscapes that ship with the app in the collection, with their manifests. */
class NativeLandscapeInfoLoader {
    companion object {
        fun load() {
            for (id in NativeLandscapeIds.ids) {
                // Infos already in the collection are kept, so a second load changes nothing.
                if (LandscapeInfoCollection.getOrNull(id) != null) continue
                val info = LandscapeInfo(id)
                NativeLandscapeIds.findDefinition(id)?.let { info.manifest.read(it.manifest.json) }
                // The info is marked as having a manifest even when no definition was found.
                info.hasManifest = true
                LandscapeInfoCollection.put(info)
            }
        }
    }
}
