/*
 * Goes through every fileEntity row and, when the keepUntil time in its JSON data is set and not
 * after now, deletes the file at the row's id path and then the row; a row with an unset time is
 * kept.
 */
package yo.lib.mp.model.appdata

import java.io.File
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.Task
import time.TimeUtils
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

/** Deletes the app data files whose time to keep has passed, and forgets them. */
class PurgeAppdataFilesTask : Task() {
    override fun doRun() {
        val queries = MpOptionsDatabaseAccess.getDb().fileEntityQueries
        val now = TimeUtils.now()
        for (entity in queries.selectAll().executeAsList()) {
            val keepUntil = TimeUtils.parseTime(JsonUtil.getString(JsonUtil.parseObject(entity.data), "keepUntil"))
            if (TimeUtils.isUnset(keepUntil) || keepUntil > now) continue
            File(entity.id).delete()
            queries.delete(entity.id)
        }
    }
}
