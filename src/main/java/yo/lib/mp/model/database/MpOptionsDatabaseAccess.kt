package yo.lib.mp.model.database

import android.content.Context
import com.squareup.sqldelight.android.AndroidSqliteDriver
import core.AppContext

/** Opens the app's database, "yo.db" in the app's databases folder, on first use. */
object MpOptionsDatabaseAccess {
    private var context: Context? = null
    private var db: YoDatabase? = null

    @JvmStatic
    @Synchronized
    fun getDb(): YoDatabase {
        val current = AppContext.get().context
        val open = db
        // The same context reuses the open database; a different context opens it again.
        // Synchronized, so concurrent callers see one database.
        if (open != null && context === current) return open
        context = current
        return YoDatabase(AndroidSqliteDriver(YoDatabase.Schema, current, "yo.db")).also { db = it }
    }
}
