/*
 * Wraps a context's WorkManager so callers can cancel unique work by its name; each getInstance
 * call builds a new wrapper.
 */
package work

import android.content.Context
import androidx.work.WorkManager

/** The app's background work, on WorkManager. */
class WorkScheduler private constructor(private val workManager: WorkManager) {
    fun cancelWork(uniqueName: String) {
        workManager.cancelUniqueWork(uniqueName)
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): WorkScheduler = WorkScheduler(WorkManager.getInstance(context))
    }
}
