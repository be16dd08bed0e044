/*
 * Checks that a license manager wired to store billing starts free with the limited day count and
 * no change event. One test purchase then makes it paid and subscription-powered and fires
 * onChange exactly once.
 */
package yo.lib.mp.model

import billing.StoreBilling
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LicenseTest {
    @Test
    fun licenceStaysFreeUnlessATestSetsItPaid() {
        val billing = StoreBilling()
        val license = LicenseManager()
        license.billingModel = billing
        var changes = 0
        license.onChange.add { changes++ }
        license.start()
        assertTrue(license.isFree)
        assertEquals(LicenseManager.LIMITED_DAYS_COUNT, license.limitedDaysCount)
        assertEquals(0, changes)

        billing.setPurchasedForTest(true, true)
        assertFalse(license.isFree)
        assertTrue(license.isSubscriptionPowered)
        assertEquals(1, changes)
    }
}
