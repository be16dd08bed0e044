package yo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ui.ids.ViewIds;

/** The manifest and the aapt-built resource APK reach the app under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

    @Test
    public void manifestAndResourcesReachTheApp() {
        Context context = RuntimeEnvironment.getApplication();
        // The package name comes from the manifest Robolectric reads.
        assertEquals("yo.app", context.getPackageName());
        // The manifest's label resolves to the app_name string from the resource APK.
        assertEquals(context.getString(R.string.app_name), context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        // ids copied by ViewIds name the resources of the one R class
        assertEquals("id_first", context.getResources().getResourceEntryName(ViewIds.ID_FIRST));
        assertEquals("id_third", context.getResources().getResourceEntryName(ViewIds.ID_THIRD));
        // a library's resource through the library's own R class, from the same APK
        assertTrue(context.getString(androidx.appcompat.R.string.abc_action_bar_home_description).length() > 0);
    }
}
