package yo.lib.mp.model.database

/** A row of the jsonMap table: a JSON text by key. */
data class JsonMap(val key: String, val value: String?)
