package yo.lib.mp.model.location.moment

/** What changed in a moment model: everything ([all]: the place or the moment), or the [weather]. */
class MomentModelDelta(@JvmField val all: Boolean, @JvmField val weather: Boolean) {
    /** The sun and the moon moved: the place or the moment changed. */
    @JvmField
    val astro: Boolean = all
}
