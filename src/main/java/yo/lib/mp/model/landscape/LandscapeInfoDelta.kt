package yo.lib.mp.model.landscape

/** What changed in a landscape's info: the user's choices (customJson) or its manifest. */
class LandscapeInfoDelta {
    /** Everything changed (LandscapeInfo.invalidateAll): the server's info, the manifest. */
    @JvmField
    var all = false
}
