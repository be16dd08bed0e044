/*
 * Converts a dimension resource from pixels to rounded dp, e.g. 24px at density 2 gives 12.
 */
package app.util;

import android.content.res.Resources;

public class ResourceUtils {

    public static int getDimenDp(Resources res, int dimenId) {
        float dimen = res.getDimension(dimenId);
        return Math.round(dimen / res.getDisplayMetrics().density);
    }

}
