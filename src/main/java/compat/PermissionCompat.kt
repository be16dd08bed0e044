/*
 * Returns true only when ContextCompat reports the permission granted.
 */
package compat

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** Whether the app holds a permission. */
object PermissionCompat {
    /**
     * Callable from Java without INSTANCE.
     */
    @JvmStatic
    fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
