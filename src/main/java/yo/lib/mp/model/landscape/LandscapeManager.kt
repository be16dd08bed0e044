package yo.lib.mp.model.landscape

import yo.lib.mp.model.location.LocationInfoCollection

/** Which landscape to show where. */
class LandscapeManager {
    /** Picks the landscapes that a "random landscape" location shows. */
    val randomController = RandomLandscapeController()

    /** The landscape chosen for the location, else the default one. */
    fun resolveLandscapeIdForLocationId(locationId: String?): String =
        LocationInfoCollection.getOrNull(locationId)?.findLandscapeId() ?: LandscapeConstantKt.ID_LANDSCAPE_DEFAULT
}
