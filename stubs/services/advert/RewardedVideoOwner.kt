package advert

import gdpr.GdprController

/** Stand-in for an ad unit of the ad service, which is not rebuilt here: it never loads an ad. */
class RewardedVideoOwner(val unitId: String, val gdprController: GdprController) {
    /** Asks for a video; the answer is that none was loaded. */
    fun load(callback: (loaded: Boolean) -> Unit) = callback(false)
}
