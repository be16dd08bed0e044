/*
 * Stores alarms in one SQLite table behind a content provider whose authority the host sets
 * through the static accessors. onCreate only builds the open helper, and the database file and
 * table are made on first access. Each of query, getType, insert, delete and update first rejects
 * a uri whose first path segment is not "alarms", and where() narrows a two-segment uri to its row
 * id. Writes notify the resolver, which reaches cursors that query registered.
 */
package clockdata;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The alarm module's content provider: the "alarms" table (content://authority/alarms and
 * .../alarms/id) in its own database. Its authority is set by the host.
 */
public class ClockProvider extends ContentProvider {
    /**
     * Static and shared by every instance; it stays null until setAuthority is called.
     */
    private static String authority;
    private SQLiteOpenHelper helper;

    public static void setAuthority(String value) {
        authority = value;
    }

    public static String getAuthority() {
        return authority;
    }

    @Override
    public boolean onCreate() {
        // The helper opens the file lazily on the first getReadableDatabase or getWritableDatabase
        // call, and runs onCreate below only for a new file.
        helper = new SQLiteOpenHelper(getContext(), "alarms.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY, hour INTEGER, minutes INTEGER,"
                        + " daysofweek INTEGER, enabled INTEGER, vibrate INTEGER, label TEXT, ringtone TEXT,"
                        + " delete_after_use INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The selection of the uri: a row's id when the uri names one, ANDed with the caller's selection. */
    private static String where(Uri uri, String selection) {
        // A single-segment uri names the whole table, so the caller's selection passes unchanged.
        // For .../alarms/7 with "enabled=1" the result is "_id=7 AND (enabled=1)"; the parentheses
        // keep an OR in the caller's selection inside the id condition.
        if (uri.getPathSegments().size() < 2) return selection;
        String id = "_id=" + ContentUris.parseId(uri);
        return selection == null ? id : id + " AND (" + selection + ")";
    }

    private static void check(Uri uri) {
        if (uri.getPathSegments().isEmpty() || !"alarms".equals(uri.getPathSegments().get(0))) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    private void notifyChange(Uri uri) {
        Context context = getContext();
        context.getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        check(uri);
        Cursor cursor = helper.getReadableDatabase().query("alarms", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        // The cursor also hears changes notified on descendant uris, so inserting .../alarms/5
        // reaches a cursor queried on .../alarms.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        check(uri);
        // Two or more segments name a single row.
        return uri.getPathSegments().size() < 2 ? "vnd.android.cursor.dir/alarms" : "vnd.android.cursor.item/alarms";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        check(uri);
        long id = helper.getWritableDatabase().insert("alarms", null, values);
        // SQLiteDatabase.insert returns -1 on failure, so null is returned and no change is
        // notified.
        if (id < 0) return null;
        // The new id is appended to the request uri: inserting at .../alarms with id 5 gives
        // .../alarms/5.
        Uri row = ContentUris.withAppendedId(uri, id);
        notifyChange(row);
        return row;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        check(uri);
        int n = helper.getWritableDatabase().delete("alarms", where(uri, selection), selectionArgs);
        // Notified even when no row matched.
        notifyChange(uri);
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        check(uri);
        int n = helper.getWritableDatabase().update("alarms", values, where(uri, selection), selectionArgs);
        notifyChange(uri);
        return n;
    }
}
