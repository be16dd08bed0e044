package app.tutorial

import app.settings.BaseWindow

/** Stand-in for the splash ad sequence of the ad service, which is not rebuilt here: it shows no splash. */
class SplashSequence(private val window: BaseWindow) {
    fun dispose() {
    }
}
