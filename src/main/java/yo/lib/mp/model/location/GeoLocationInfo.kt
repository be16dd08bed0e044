package yo.lib.mp.model.location

/** What the user chose for the place found by geo-location, whichever place that is. */
class GeoLocationInfo {
    /** The landscape shown at the geo-location, or null for the default. */
    var landscape: String? = null
}
