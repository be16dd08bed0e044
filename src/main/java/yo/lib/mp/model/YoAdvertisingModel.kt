package yo.lib.mp.model

import advert.InterstitialOwner
import advert.NativeSplashOwner
import advert.RewardedVideoOwner
import gdpr.GdprController

/** The ads of the free edition: the consent controller and the ad units, set by the host. */
class YoAdvertisingModel {
    /**
     * Each unit stays null until the host sets it, so readers have to allow for null.
     */
    @JvmField
    var gdprController: GdprController? = null
    @JvmField
    var rewardedVideoOwner: RewardedVideoOwner? = null
    @JvmField
    var interstitialOwner: InterstitialOwner? = null
    @JvmField
    var nativeSplashOwner: NativeSplashOwner? = null
}
