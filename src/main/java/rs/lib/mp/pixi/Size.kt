package rs.lib.mp.pixi

/** A size in pixels. */
class Size(@JvmField val width: Int, @JvmField val height: Int)
