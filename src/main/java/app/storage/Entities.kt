package app.storage

/** Rows of the stores' tables, one field a column in the order the stores insert them. */
data class EventEntity(
    val id: String, val timestamp: Long, val duration: Long, val startTimestamp: Long, val endTimestamp: Long,
    val relation: Long?, val peerId: String?, val data: String?, val flags: Long, val reserved: Long, val padding: Long,
    val eventType: Long, val actionId: String?, val category: String?, val label: String?, val value: Long, val createdAt: Long,
)

data class SettingEntity(val key: String, val value: String?)

data class ShareEntity(val id: String, val payload: String?)

data class ProfileEntity(val id: Long, val createdAt: Long, val name: String?, val stateJson: String?)

data class SessionEntity(val id: Long, val name: String?, val timestamp: Long, val value: Long, val flag: Long, val payload: String?)
