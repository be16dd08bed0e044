/*
 * Reports whether the device is in portrait by reading the context's current resource
 * configuration on every call.
 */
package app.device

import android.content.Context
import android.content.res.Configuration
import orientation.OrientationMonitor

class OrientationChecker(private val context: Context) : OrientationMonitor() {

    override fun isPortrait(): Boolean {
        return context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }
}
