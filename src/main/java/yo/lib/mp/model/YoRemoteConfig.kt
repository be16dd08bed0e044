package yo.lib.mp.model

import platform.RemoteConfigManager

/** The remote-config values that the model reads. */
class YoRemoteConfig(private val manager: RemoteConfigManager) {
    /** The feature a discount sale is for, or null when there is none. */
    val discountSaleFeatureId: String? get() = manager.getString("discount_sale_feature_id").ifEmpty { null }

    /** The value of a key, or null when the config has none. */
    fun getString(key: String): String? = manager.getString(key).ifEmpty { null }

    /**
     * Read from the manager on every access; nothing is cached here.
     */
    val isDiscountSalePending: Boolean get() = manager.getBoolean("discount_sale_pending")
}
