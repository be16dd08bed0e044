package yo.app.view.ads

/** Stand-in for the ad banner service, which is not rebuilt here: it shows no banner. */
class BannerController
