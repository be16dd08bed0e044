package consent

import gdpr.GdprController

/**
 * Stand-in for the ad consent service's set-up, which is not rebuilt here: its provider hands out
 * the one consent controller.
 */
class ConsentFactory {
    fun createProvider(): Provider = Provider()

    class Provider {
        private val controller = GdprController()

        fun getController(): GdprController = controller
    }
}
