package billing

import rs.lib.mp.event.Signal
import yo.lib.mp.model.BillingModel

/**
 * Stand-in for the store's billing service, which can't be had here. It answers that nothing was
 * bought: the licence stays free. Only a test's own call to [setPurchasedForTest] may change that.
 */
class StoreBilling : BillingModel {
    override val onChange = Signal<Any?>()
    private var purchased = false
    private var subscription = false

    override fun start() {
        onChange.dispatch(null)
    }

    override fun isUnlimitedPurchased(): Boolean = purchased

    override fun isSubscription(): Boolean = subscription

    /** Nothing is bought here: the purchase ends unpaid. */
    override fun purchase() {
        onChange.dispatch(null)
    }

    /** For tests only: as if the store told of a purchase, by subscription or once. */
    fun setPurchasedForTest(purchased: Boolean, subscription: Boolean) {
        this.purchased = purchased
        this.subscription = subscription
        onChange.dispatch(null)
    }
}
