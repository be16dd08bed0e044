package yo.lib.mp.model

import core.AppContext

/** The app's page in the store it is installed from. */
object StoreUtil {
    @JvmStatic
    fun getProductPageUrl(): String = "market://details?id=" + AppContext.get().context.packageName
}
