package device

import core.AppContext

/** What kind of device this is: a television, a phone that keeps to portrait. */
class DeviceInfo {
    /**
     * smallestScreenWidthDp is the same in both orientations, so isPortraitOnly does not change on
     * rotation.
     */
    companion object {
        @JvmStatic
        fun isTv(): Boolean = ScreenInfo.isTv

        /** A phone: its screens stay in portrait; under 600 dp at its smallest. */
        @JvmStatic
        fun isPortraitOnly(): Boolean = AppContext.get().context.resources.configuration.smallestScreenWidthDp < 600

        /** Whether a screen may lock its orientation: not on a television, which has one. */
        @JvmStatic
        fun canLockOrientation(): Boolean = !isTv()
    }
}
