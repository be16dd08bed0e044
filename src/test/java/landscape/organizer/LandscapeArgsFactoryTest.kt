/*
 * Checks the Bundle that createArgs builds. The short call stores the location id and the geo
 * flag, with binding type 1 and no scrolling, and it leaves commentHex out. The long call adds the
 * scroll flag, the given binding type and the comment value.
 */
package landscape.organizer

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LandscapeArgsFactoryTest {

    @Test
    fun commentHexIsWrittenOnlyWhenGiven() {
        val plain = LandscapeArgsFactory.createArgs("loc1", true, Intent("item"))
        assertEquals("loc1", plain.getString("locationId"))
        assertTrue(plain.getBoolean("isGeoLocation"))
        assertEquals(1, plain.getInt("bindingType"))
        assertFalse(plain.getBoolean("scrollToComments"))
        assertFalse(plain.containsKey("commentHex"))

        val withComment = LandscapeArgsFactory.createArgs("loc2", false, Intent("item"), true, 2, "ff01")
        assertEquals("ff01", withComment.getString("commentHex"))
        assertTrue(withComment.getBoolean("scrollToComments"))
        assertEquals(2, withComment.getInt("bindingType"))
    }
}
