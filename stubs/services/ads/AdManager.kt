package ads

/** Stand-in for the ad service, which is not rebuilt here: starting it loads no ads. */
class AdManager {
    fun start() {
    }
}
