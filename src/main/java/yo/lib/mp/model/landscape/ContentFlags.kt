package yo.lib.mp.model.landscape

/** Which kinds of landscape content this edition offers. */
object ContentFlags {
    /** Landscapes from the content catalog ("content..." ids); this edition has only its own landscapes. */
    @JvmField
    var contentLandscapesEnabled = false
}
