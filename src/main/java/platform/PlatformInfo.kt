package platform

import android.os.Build

/** The system the app runs on. */
object PlatformInfo {
    /**
     * This code runs only on Android.
     */
    fun getOsName(): String = "android"

    /** The Android API level. */
    fun getOsVersion(): Int = Build.VERSION.SDK_INT
}
