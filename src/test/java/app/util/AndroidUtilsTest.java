/*
 * Tests static helpers under Robolectric: DimensionUtils conversion and summing, IntentUtils
 * copying and building, NotificationUtils channel creation and CursorUtils column lookup. The hdpi
 * qualifier fixes the display density that the rounding expectations rely on. The tests that need
 * a Context share the single application field. Each test builds its own intents, channels or
 * cursor, so no state passes from one test to the next.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hdpi")
public class AndroidUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void dimensionsRoundAsDocumented() {
        // density 1.5: 3 dp is 4.5 px, rounded up; 4 px is (4 - 0.5) / 1.5 = 2.33 dp, rounded down
        assertEquals(5, DimensionUtils.dpToPxInt(context, 3));
        assertEquals(2, DimensionUtils.pxToDp(context, 4));
    }

    @Test
    public void sumsDropFractionsOnEveryStep() {
        // Each 1.5 is truncated to 1 before it is added, so the total is 2 and not 3.
        assertEquals(2, DimensionUtils.sumFloats(false, 1.5f, 1.5f));
        // The true flag negates the truncated sum, so 1 + 1 gives -2.
        assertEquals(-2, DimensionUtils.sumFloats(true, 1.5f, 1.5f));
        // A null varargs array sums to 0 instead of throwing.
        assertEquals(0, DimensionUtils.sumFloats(false, (float[]) null));
        // Integers have nothing to truncate: 1 + 2 + 3 is 6, negated by the flag to -6.
        assertEquals(-6, DimensionUtils.sumInts(true, 1, 2, 3));
    }

    @Test
    public void copyIntentDataKeepsWhatTheSourceLacks() {
        Intent from = new Intent("act").addCategory("c1").putExtra("k", 1);
        Intent to = new Intent().setDataAndType(Uri.parse("content://x/1"), "image/png").addCategory("c0");
        // The target already has data, a type and its own category, while the source has an
        // action, a category and an extra but no data. The copy must add the source's values
        // without wiping out the target's data and type.
        IntentUtils.copyIntentData(from, to);
        assertEquals("act", to.getAction());
        assertEquals(1, to.getIntExtra("k", 0));
        // Categories are merged, not replaced: the target's c0 and the source's c1 are both
        // present afterwards.
        assertTrue(to.hasCategory("c0") && to.hasCategory("c1"));
        assertEquals("image/png", to.getType());
        assertEquals(Uri.parse("content://x/1"), to.getData());
    }

    @Test
    public void copyIntentDataKeepsTheSourcesDataWithItsType() {
        Intent to = new Intent();
        // When the source does carry data, its URI and its MIME type both reach the empty target.
        IntentUtils.copyIntentData(new Intent().setDataAndType(Uri.parse("content://x/2"), "image/jpeg"), to);
        assertEquals(Uri.parse("content://x/2"), to.getData());
        assertEquals("image/jpeg", to.getType());
    }

    @Test
    public void openDocumentIntentAsksForApplicationsAndImages() {
        Intent intent = IntentUtils.createOpenDocumentIntent();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertArrayEquals(new String[]{"application/*", "image/*"}, intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    }

    @Test
    public void existingNotificationChannelIsLeftAsItIs() {
        NotificationUtils.createNotificationChannel(context, "ch", "First", "d1", NotificationManager.IMPORTANCE_LOW);
        // A second call with the same id but a different name and importance must leave the
        // channel from the first call unchanged.
        NotificationUtils.createNotificationChannel(context, "ch", "Second", "d2", NotificationManager.IMPORTANCE_HIGH);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("First", nm.getNotificationChannel("ch").getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("ch").getImportance());
    }

    @Test
    public void missingCursorColumnGivesNull() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"name"});
        cursor.addRow(new Object[]{"Oslo"});
        cursor.moveToFirst();
        assertEquals("Oslo", CursorUtils.getStringColumn(cursor, "name"));
        // A column that the cursor lacks gives null instead of an exception.
        assertNull(CursorUtils.getStringColumn(cursor, "country"));
        cursor.close();
    }
}
