package purchase

import android.app.Activity
import core.Logger
import yo.lib.mp.model.YoModel

/** Where a free user unlocks the app: the store's purchase of the unlimited licence. */
object UnlockScreens {
    /** [source] tells where the user came from (1: a premium landscape's card). */
    fun openUnlock(activity: Activity, source: Int) {
        Logger.info("UnlockScreens", "openUnlock: source=$source, ${activity.localClassName}")
        // The activity is only logged; with no billing model, nothing happens.
        YoModel.licenseManager.billingModel?.purchase()
    }

    /**
     * TV uses source 1, the same as a premium landscape's card.
     */
    fun openTvUnlock(activity: Activity) = openUnlock(activity, 1)
}
