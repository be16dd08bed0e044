package app.storage

/** A row keyed by id with a data text: a synced landscape, or an appdata file with its use. */
data class LandscapeEntity(val id: String, val data: String)
