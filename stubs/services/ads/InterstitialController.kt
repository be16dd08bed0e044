package yo.app.view.ads

import app.settings.BaseWindow

/**
 * Stand-in for the interstitial ad of the ad service, which is not rebuilt here: it loads no ad,
 * so a splash that asks for one is done at once.
 */
class InterstitialController(private val window: BaseWindow) {
    fun start() {
    }

    /** There is no ad to show: [onDone] runs at once. */
    fun showYoInterstitial(onDone: Runnable) {
        onDone.run()
    }

    fun dispose() {
    }
}
