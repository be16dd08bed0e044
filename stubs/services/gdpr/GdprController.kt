package gdpr

/**
 * Stand-in for the ad consent (GDPR) service, which is not rebuilt here: no consent form is shown
 * and no consent is asked for.
 */
class GdprController
