package util

import android.os.Looper

/** Checks that code runs on the thread that it must. */
object ThreadChecks {
    /** Throws unless called on the main thread. */
    fun assertThread() {
        // A thread without a looper gets null here and fails the check as well.
        check(Looper.myLooper() == Looper.getMainLooper()) { "Not on the main thread: " + Thread.currentThread().name }
    }
}
