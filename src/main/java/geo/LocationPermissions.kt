package geo

import android.Manifest
import android.content.pm.PackageManager
import compat.PermissionCompat
import core.AppContext

/** The location permissions: whether the app holds them, and the set asked for background access. */
object LocationPermissions {
    /** True when the app may read the device's position, precise or approximate. */
    @JvmStatic
    fun hasLocationPermission(): Boolean {
        val context = AppContext.get().context
        // Either one is enough: approximate position alone counts.
        return PermissionCompat.isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
            PermissionCompat.isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    @JvmStatic
    fun areAllGranted(results: IntArray): Boolean = results.all { it == PackageManager.PERMISSION_GRANTED }

    /** The foreground permission and, last, the background one. */
    @JvmStatic
    fun getBackgroundPermissions(): Array<String> =
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
}
