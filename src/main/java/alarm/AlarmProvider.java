package alarm;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import clockdata.ClockProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The alarm clock's store of alarms: the "alarms" table of its content provider, at the authority
 * that the host sets on {@link ClockProvider}.
 */
public class AlarmProvider {
   /** The ids of the alarms that the selection picks, in the order asked; none when no store answers. */
   public static List<Long> queryAlarms(ContentResolver resolver, String selection, String[] selectionArgs, String sortOrder) {
      List<Long> ids = new ArrayList<>();
      Uri uri = Uri.parse("content://" + ClockProvider.getAuthority() + "/alarms");
      try (Cursor cursor = resolver.query(uri, new String[]{"_id"}, selection, selectionArgs, sortOrder)) {
         if (cursor == null) {
            return ids;
         }

         while (cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
         }
      }

      return ids;
   }
}
