package storage

/** A saved location: its id and its LocationInfo JSON. */
data class StorageLocation(val id: String, val json: String)
