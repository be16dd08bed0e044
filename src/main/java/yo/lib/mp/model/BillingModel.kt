package yo.lib.mp.model

import rs.lib.mp.event.Signal

/** The store's billing service: what the user has bought. */
interface BillingModel {
    /** Dispatched when the purchases change. */
    val onChange: Signal<Any?>

    /** Asks the store for the purchases; [onChange] follows. */
    fun start()

    /** Whether the unlimited licence was bought, once or by subscription. */
    fun isUnlimitedPurchased(): Boolean

    /**
     * Whether the unlimited purchase is a subscription. LicenseManager asks this only once
     * isUnlimitedPurchased is true.
     */
    fun isSubscription(): Boolean

    /** Asks the store to sell the unlimited licence; [onChange] follows with what was bought. */
    fun purchase()
}
