/*
 * Reads a named string column from the cursor's current row, giving null when the column is
 * absent.
 */
package app.util;

import android.database.Cursor;

public class CursorUtils {

	public static String getStringColumn(Cursor cursor, String name) {
		int columnIndex  = cursor.getColumnIndex(name);
		if(columnIndex == -1)
			return null;

		return cursor.getString(columnIndex);
	}
}
