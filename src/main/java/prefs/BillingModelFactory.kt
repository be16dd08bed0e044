package prefs

import billing.StoreBilling
import yo.lib.mp.model.BillingModel

/** Makes the billing model of the store the app is installed from. */
object BillingModelFactory {
    /**
     * A new StoreBilling on each call; callers keep the one they use.
     */
    fun create(): BillingModel = StoreBilling()
}
