package appinfo

import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat
import core.AppContext

/** The installed version of the app. */
class AppVersion {
    companion object {
        /** The version code of the installed package, or -1 when it can't be read. */
        fun getVersionCode(): Long {
            val context = AppContext.get().context
            return try {
                // PackageInfoCompat gives the full long version code on every API level. Flag 0
                // asks for no extra package details.
                PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
            } catch (e: PackageManager.NameNotFoundException) {
                -1L
            }
        }
    }
}
