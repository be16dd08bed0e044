package yo.lib.mp.gl.core;

import android.util.DisplayMetrics;

/**
 * The densities of the five dpi ids, 0 to 4 (mdpi to xxxhdpi, as rs.lib.mp.pixi.UiDpi names them),
 * for the physical screen and for the UI.
 */
public final class DpiConstants {
    /**
     * The platform densities in dpi: 160, 240, 320, 480 and 640 for ids 0 to 4.
     */
    public static final int PHYSICAL_DPI_ID_0 = DisplayMetrics.DENSITY_MEDIUM;
    public static final int PHYSICAL_DPI_ID_1 = DisplayMetrics.DENSITY_HIGH;
    public static final int PHYSICAL_DPI_ID_2 = DisplayMetrics.DENSITY_XHIGH;
    public static final int PHYSICAL_DPI_ID_3 = DisplayMetrics.DENSITY_XXHIGH;
    public static final int PHYSICAL_DPI_ID_4 = DisplayMetrics.DENSITY_XXXHIGH;
    /**
     * The UI ids hold the same densities as the physical ones.
     */
    public static final int UI_DPI_ID_0 = DisplayMetrics.DENSITY_MEDIUM;
    public static final int UI_DPI_ID_1 = DisplayMetrics.DENSITY_HIGH;
    public static final int UI_DPI_ID_2 = DisplayMetrics.DENSITY_XHIGH;
    public static final int UI_DPI_ID_3 = DisplayMetrics.DENSITY_XXHIGH;
    public static final int UI_DPI_ID_4 = DisplayMetrics.DENSITY_XXXHIGH;

    /**
     * Not to be instantiated.
     */
    private DpiConstants() {
    }
}
