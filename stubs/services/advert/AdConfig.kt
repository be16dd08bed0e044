package advert

import consent.ConsentFactory

/** Stand-in for the ad service's configuration, which is not rebuilt here: the consent provider. */
object AdConfig {
    @JvmField
    var gdprProvider: ConsentFactory.Provider? = null
}
