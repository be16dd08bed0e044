package navigation

import android.content.Intent
import androidx.fragment.app.Fragment
import rs.lib.mp.event.Signal

/**
 * Starts another screen from a screen (a fragment) for its result; the screen hands its
 * onActivityResult to [onActivityResult], and the result is told on [resultSignal].
 */
class NavigationHelper {
    /** What the started screen gave back. */
    class Result(val resultCode: Int, val data: Intent?)

    @JvmField
    val resultSignal = Signal<Result>()

    fun launch(fragment: Fragment, intent: Intent) {
        /**
         * The deprecated fragment call is used so the result comes back through the fragment's
         * onActivityResult.
         */
        @Suppress("DEPRECATION")
        fragment.startActivityForResult(intent, REQUEST_CODE)
    }

    /** True when the result answers a [launch]: it is told on [resultSignal]. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Other request codes are left to the caller. Returning false tells it to go on handling
        // them.
        if (requestCode != REQUEST_CODE) return false
        resultSignal.dispatch(Result(resultCode, data))
        return true
    }

    companion object {
        /**
         * Must differ from any other request code the same fragment uses, or the results get mixed
         * up.
         */
        private const val REQUEST_CODE = 12
    }
}
