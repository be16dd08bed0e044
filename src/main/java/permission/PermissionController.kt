package permission

import android.app.Activity
import androidx.fragment.app.Fragment

/**
 * Asks the system for permissions on behalf of a screen and hands each answer to the callback
 * given with its request code; the screen passes its onRequestPermissionsResult here.
 */
class PermissionController(private val fragment: Fragment) {
    /**
     * One callback per request code; a second request with the same code replaces the waiting
     * callback.
     */
    private val callbacks = HashMap<Int, PermissionCallback>()

    fun getActivity(): Activity = fragment.requireActivity()

    fun requestPermissions(requestCode: Int, permissions: Array<String>, callback: PermissionCallback) {
        callbacks[requestCode] = callback
        @Suppress("DEPRECATION")
        fragment.requestPermissions(permissions, requestCode)
    }

    /** The system's answer; an empty result means that the request was dismissed. */
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        // Removed before the call, so each callback runs at most once; unknown codes are dropped.
        callbacks.remove(requestCode)?.onResult(grantResults)
    }
}
