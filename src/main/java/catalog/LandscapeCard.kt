package catalog

import android.os.Parcel
import android.os.Parcelable
import data.DataItem

/**
 * A landscape as the catalog and the landscape card show it: its id, title and thumbnail, and its
 * badges (selected, new, locked for a free licence, trial). A Parcelable, for the card's arguments.
 */
class LandscapeCard(@JvmField val landscapeId: String) : DataItem, Parcelable {
    @JvmField var title: String = ""
    @JvmField var thumbnailUrl: String = ""
    @JvmField var selected = false
    @JvmField var activated = false
    @JvmField var isNew = false
    @JvmField var isPremium = false
    @JvmField var isLocked = false
    /** Whether the badges show the unlocked state (a landscape that can be unlocked) rather than the lock. */
    @JvmField var usesUnlockState = false
    @JvmField var unlocked = false
    @JvmField var trial = false
    @JvmField var showTitle = true
    @JvmField var showBottomRightIcon = false
    @JvmField var showFooter = false
    @JvmField var footerValue: String? = null

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(landscapeId)
        parcel.writeString(title)
        parcel.writeString(thumbnailUrl)
        parcel.writeBooleanArray(booleanArrayOf(selected, activated, isNew, isPremium, isLocked, usesUnlockState, unlocked, trial, showTitle, showBottomRightIcon, showFooter))
        parcel.writeString(footerValue)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LandscapeCard> {
            override fun createFromParcel(parcel: Parcel): LandscapeCard {
                val card = LandscapeCard(parcel.readString()!!)
                card.title = parcel.readString()!!
                card.thumbnailUrl = parcel.readString()!!
                val flags = BooleanArray(11)
                parcel.readBooleanArray(flags)
                card.selected = flags[0]
                card.activated = flags[1]
                card.isNew = flags[2]
                card.isPremium = flags[3]
                card.isLocked = flags[4]
                card.usesUnlockState = flags[5]
                card.unlocked = flags[6]
                card.trial = flags[7]
                card.showTitle = flags[8]
                card.showBottomRightIcon = flags[9]
                card.showFooter = flags[10]
                card.footerValue = parcel.readString()
                return card
            }

            override fun newArray(size: Int): Array<LandscapeCard?> = arrayOfNulls(size)
        }
    }
}
