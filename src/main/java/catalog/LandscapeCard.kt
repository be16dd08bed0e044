package catalog

import android.os.Parcel
import android.os.Parcelable
import data.DataItem
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * A landscape as the catalog and the landscape card show it: its id, title and thumbnail, and its
 * badges (selected, new, locked for a free licence, trial). A Parcelable, for the card's arguments;
 * its [info] is not parcelled but looked up again.
 */
class LandscapeCard(@JvmField val landscapeId: String) : DataItem, Parcelable {
    /** "author" for a landscape of the user's own, else empty. */
    @JvmField var type: String = if (LandscapeInfo.isLocal(landscapeId)) "author" else ""
    /** The catalog category: "random" for the random landscape's row. */
    @JvmField var categoryId: String? = null
    /**
     * Not parcelled, so an unparcelled card has no info until it is looked up again.
     */
    @JvmField var info: LandscapeInfo? = null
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

    /**
     * An empty title counts as unnamed.
     */
    val isNamed: Boolean get() = title.isNotEmpty()

    /** The landscape's id on the landscape server. */
    val serverId: String
        get() = if (LandscapeInfo.isRemote(landscapeId)) LandscapeServer.parseShortId(landscapeId) else NativeLandscapeIds.findShortId(landscapeId)

    /** "native" for a landscape that ships with the app: it is never downloaded. */
    val mapId: String get() = if (LandscapeInfo.isNative(landscapeId)) "native" else "remote"

    /** The comment thread of the landscape, on the comments server. */
    val commentsId: String get() = landscapeId

    /** Landscapes from the landscape server have comments. */
    fun hasComments(): Boolean = LandscapeInfo.isRemote(landscapeId)

    /**
     * Holds no file descriptors.
     */
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Fields are read back in exactly this order. type, title and thumbnailUrl are written
        // non-null and read back with !!.
        parcel.writeString(landscapeId)
        parcel.writeString(type)
        parcel.writeString(categoryId)
        parcel.writeString(title)
        parcel.writeString(thumbnailUrl)
        // Eleven flags. Their order must match the indexes read back in createFromParcel.
        parcel.writeBooleanArray(booleanArrayOf(selected, activated, isNew, isPremium, isLocked, usesUnlockState, unlocked, trial, showTitle, showBottomRightIcon, showFooter))
        parcel.writeString(footerValue)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LandscapeCard> {
            override fun createFromParcel(parcel: Parcel): LandscapeCard {
                val card = LandscapeCard(parcel.readString()!!)
                // Replaces the type the constructor derived from the id.
                card.type = parcel.readString()!!
                card.categoryId = parcel.readString()
                card.title = parcel.readString()!!
                card.thumbnailUrl = parcel.readString()!!
                // The size must equal the number written, or reading the array fails. Adding a
                // flag means changing both lists and this count.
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
                // Read last, as it was written. It may be null.
                card.footerValue = parcel.readString()
                return card
            }

            override fun newArray(size: Int): Array<LandscapeCard?> = arrayOfNulls(size)
        }
    }
}
