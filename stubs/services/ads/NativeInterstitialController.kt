package yo.app.view.ads

import screen.HostScreen

/**
 * Stand-in for the native interstitial dialog of the ad service, which is not rebuilt here: it
 * opens no dialog, so [openDialog]'s callback runs at once.
 */
class NativeInterstitialController(private val host: HostScreen) {
    fun openDialog(onDone: Runnable) {
        onDone.run()
    }

    fun dispose() {
    }
}
