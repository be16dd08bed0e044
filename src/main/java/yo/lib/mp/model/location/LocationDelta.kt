package yo.lib.mp.model.location

/**
 * What changed in a location: everything ([all]: another place was selected), its [weather] (the
 * part that changed, current or forecast; null when the weather did not change) or its [info].
 */
class LocationDelta(@JvmField val all: Boolean, @JvmField val weather: Any?, @JvmField val info: Boolean)
