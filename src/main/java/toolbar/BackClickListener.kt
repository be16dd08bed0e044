package toolbar

import android.app.Activity
import android.view.View

/** A toolbar's navigation button: back, as the device's back button. */
class BackClickListener(private val activity: Activity) : View.OnClickListener {
    override fun onClick(view: View) {
        // Runs the same back handling as the device's back button.
        @Suppress("DEPRECATION")
        activity.onBackPressed()
    }
}
