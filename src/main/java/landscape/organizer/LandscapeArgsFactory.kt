/*
 * Packs the arguments for opening a landscape card into a Bundle under fixed string keys, with
 * bindingType defaulting to 1 and scrollToComments to false.
 */
package landscape.organizer

import android.os.Parcelable
import android.os.Bundle

object LandscapeArgsFactory {
    fun createArgs(
        locationId: String,
        isGeoLocation: Boolean,
        landscapeItem: Parcelable,
        scrollToComments: Boolean = false,
        bindingType: Int = 1,
        commentHex: String? = null
    ): Bundle {
        return Bundle().apply {
            putString("locationId", locationId)
            putBoolean("isGeoLocation", isGeoLocation)
            putInt("bindingType", bindingType)
            putParcelable("item", landscapeItem)

            // commentHex is stored only when given, so readers must allow for the key being
            // absent.
            if (commentHex != null) {
                putString("commentHex", commentHex)
            }

            putBoolean("scrollToComments", scrollToComments)
        }
    }
}
