package yo.lib.mp.model.appdata

import core.Dispatcher
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import time.TimeUtils
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

/**
 * The files downloaded as app data, with their last use: a file may be purged once its time to
 * keep, counted from its last use, has passed. Kept in the database's fileEntity table.
 */
class AppdataRepository {
    /** Records that the file was used now, and is to be kept [keepMs] from now. */
    fun markFileUsage(path: String, keepMs: Long) {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtil.put(map, "lastUse", TimeUtils.formatTime(TimeUtils.now()))
        // keepUntil is keepMs from now. With a one-day keepMs, the file may be purged a day after
        // this use.
        JsonUtil.put(map, "keepUntil", TimeUtils.formatTime(TimeUtils.now() + keepMs))
        val data = JsonObject(map).toString()
        // The row is written on Dispatcher's thread. There is one row per path, and a later use
        // replaces it.
        Dispatcher.thread.post { MpOptionsDatabaseAccess.getDb().fileEntityQueries.insertOrReplace(path, data) }
    }
}
