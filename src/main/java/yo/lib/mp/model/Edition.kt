package yo.lib.mp.model

/** The edition of the app that this build is. */
enum class Edition { FREE, UNLIMITED }
