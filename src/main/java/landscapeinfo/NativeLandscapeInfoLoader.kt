package landscapeinfo

import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds

/** Puts the infos of the landscapes that ship with the app in the collection. */
class NativeLandscapeInfoLoader {
    companion object {
        fun load() {
            for (id in NativeLandscapeIds.ids) {
                if (LandscapeInfoCollection.getOrNull(id) == null) LandscapeInfoCollection.put(LandscapeInfo(id))
            }
        }
    }
}
