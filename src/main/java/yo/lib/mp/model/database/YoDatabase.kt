/*
 * Builds the database on an SqlDriver: Schema creates three tables, each a text key with a text
 * value, and each table has its own queries class. A read returns a SqlQuery whose execute runs
 * one statement through the driver with bound parameters. A write runs INSERT OR REPLACE or DELETE
 * with ? placeholders, then notifies that table's read queries so their listeners learn the table
 * changed. Every statement carries its own integer identifier, kept distinct across the classes: 1
 * and 2, 11 to 13, 21 to 23.
 */
package yo.lib.mp.model.database

import app.storage.LandscapeEntity
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import storage.StorageLocation

/**
 * The app's SQL database: JSON texts by key (jsonMap), the saved locations (location) and the
 * appdata files with their use (fileEntity). Written the way SQLDelight generates a database:
 * queries bind their values as parameters and notify the queries that read what they changed.
 */
class YoDatabase(driver: SqlDriver) : TransacterImpl(driver) {
    val jsonMapQueries = JsonMapQueries(driver)
    val locationQueries = LocationQueries(driver)
    val fileEntityQueries = FileEntityQueries(driver)

    object Schema : SqlDriver.Schema {
        override val version: Int = 1

        override fun create(driver: SqlDriver) {
            // Keys are primary keys, so INSERT OR REPLACE on an existing key replaces its row
            // instead of adding a second one; only jsonMap allows a null value.
            driver.execute(null, "CREATE TABLE jsonMap (key TEXT NOT NULL PRIMARY KEY, value TEXT)", 0)
            driver.execute(null, "CREATE TABLE location (id TEXT NOT NULL PRIMARY KEY, json TEXT NOT NULL)", 0)
            driver.execute(null, "CREATE TABLE fileEntity (id TEXT NOT NULL PRIMARY KEY, data TEXT NOT NULL)", 0)
        }

        override fun migrate(driver: SqlDriver, oldVersion: Int, newVersion: Int) {
        }
    }
}

/** A query of one statement, with its parameters bound by [binder]. */
private class SqlQuery<T : Any>(
    private val driver: SqlDriver,
    private val identifier: Int,
    private val sql: String,
    private val argCount: Int,
    listeners: MutableList<Query<*>>,
    private val binder: (com.squareup.sqldelight.db.SqlPreparedStatement.() -> Unit)?,
    mapper: (SqlCursor) -> T,
) : Query<T>(listeners, mapper) {
    /**
     * Each execute runs the statement afresh, binding the values captured when the query was made;
     * with a null binder and argCount 0 the statement takes no parameters.
     */
    override fun execute(): SqlCursor = driver.executeQuery(identifier, sql, argCount, binder)
}

class JsonMapQueries(private val driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * Read queries made here share this list, and a write hands it to notifyQueries; the
     * copy-on-write list lets notification go on while listeners are added or removed.
     */
    private val readers = java.util.concurrent.CopyOnWriteArrayList<Query<*>>()

    fun get(key: String): Query<JsonMap> =
        SqlQuery(driver, 1, "SELECT key, value FROM jsonMap WHERE key = ?", 1, readers, { bindString(1, key) }) {
            // key is NOT NULL in the schema, so it is read with !!; value may be null and is
            // passed on as it is.
            JsonMap(it.getString(0)!!, it.getString(1))
        }

    fun put(key: String, value: String?) {
        driver.execute(2, "INSERT OR REPLACE INTO jsonMap (key, value) VALUES (?, ?)", 2) {
            bindString(1, key)
            bindString(2, value)
        }
        // Notifying after the write means a listener that re-runs its query sees the new value.
        notifyQueries(2) { readers }
    }
}

class LocationQueries(private val driver: SqlDriver) : TransacterImpl(driver) {
    private val readers = java.util.concurrent.CopyOnWriteArrayList<Query<*>>()

    fun selectAll(): Query<StorageLocation> =
        SqlQuery(driver, 11, "SELECT id, json FROM location", 0, readers, null) {
            // Both columns are NOT NULL in the schema, which is what makes the !! reads hold.
            StorageLocation(it.getString(0)!!, it.getString(1)!!)
        }

    fun insertOrReplace(id: String, json: String) {
        driver.execute(12, "INSERT OR REPLACE INTO location (id, json) VALUES (?, ?)", 2) {
            bindString(1, id)
            bindString(2, json)
        }
        notifyQueries(12) { readers }
    }

    fun delete(id: String) {
        driver.execute(13, "DELETE FROM location WHERE id = ?", 1) { bindString(1, id) }
        notifyQueries(13) { readers }
    }
}

class FileEntityQueries(private val driver: SqlDriver) : TransacterImpl(driver) {
    private val readers = java.util.concurrent.CopyOnWriteArrayList<Query<*>>()

    fun selectAll(): Query<LandscapeEntity> =
        SqlQuery(driver, 21, "SELECT id, data FROM fileEntity", 0, readers, null) {
            // Each row becomes a LandscapeEntity carrying the same id and data, which
            // PurgeAppdataFilesTask reads back as the file path and its JSON.
            LandscapeEntity(it.getString(0)!!, it.getString(1)!!)
        }

    fun insertOrReplace(id: String, data: String) {
        driver.execute(22, "INSERT OR REPLACE INTO fileEntity (id, data) VALUES (?, ?)", 2) {
            bindString(1, id)
            bindString(2, data)
        }
        notifyQueries(22) { readers }
    }

    /**
     * Deleting an id that has no row changes nothing but still notifies the readers.
     */
    fun delete(id: String) {
        driver.execute(23, "DELETE FROM fileEntity WHERE id = ?", 1) { bindString(1, id) }
        notifyQueries(23) { readers }
    }
}
