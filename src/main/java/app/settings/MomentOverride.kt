package app.settings

/**
 * A moment that the window shows instead of live time once it has preloaded: a local day and a
 * local time of day (ms); 0 leaves that part as it is.
 */
class MomentOverride {
    /**
     * Both parts start at 0, so a new override leaves the moment as it is.
     */
    var localDay: Long = 0L
    var localTime: Long = 0L
}
