package yo.lib.mp.gl.core;

import android.content.Context;

import app.dpi.DpiScale;

import rs.lib.mp.pixi.DpiUtil;

import core.AppContext;

/**
 * Factory for creating dpi scale instances with specific fixed dpi values.
 */
public final class DpiScaleFactory {
    public static final DpiScaleFactory INSTANCE = new DpiScaleFactory();

    private DpiScaleFactory() {
    }

    /**
     * Creates a dpi scale for the given dpi id.
     * @param dpiId dpi id, 0 to 4.
     */
    public final DpiScale createPhysicalDpiScale(int dpiId) {
        final Context context = AppContext.get().getContext();
        // The id is captured here but only checked when getDpiConstant runs, so an id outside 0 to
        // 4 throws on first use, not here.
        return new DpiScaleBase(context) {
            @Override
            public int getDpiConstant() {
                if (dpiId == 0) return DpiConstants.PHYSICAL_DPI_ID_0;
                if (dpiId == 1) return DpiConstants.PHYSICAL_DPI_ID_1;
                if (dpiId == 2) return DpiConstants.PHYSICAL_DPI_ID_2;
                if (dpiId == 3) return DpiConstants.PHYSICAL_DPI_ID_3;
                if (dpiId == 4) return DpiConstants.PHYSICAL_DPI_ID_4;
                // Any id other than 0 to 4 ends here; the message includes the scale DpiUtil
                // reports for the id.
                throw new IllegalStateException("Unexpected dpiId=" + dpiId + ", dpiScale=" + DpiUtil.INSTANCE.dpiIdToScale(dpiId));
            }
        };
    }

    /**
     * Creates a dpi scale for the given UI dpi id.
     * @param dpiId UI dpi id, 0 to 4.
     */
    public final DpiScale createUiDpiScale(int dpiId) {
        final Context context = AppContext.get().getContext();
        // Same shape as createPhysicalDpiScale but mapped to the UI constants; keep both mappings
        // in step when adding ids.
        return new DpiScaleBase(context) {
            @Override
            public int getDpiConstant() {
                if (dpiId == 0) {
                    return DpiConstants.UI_DPI_ID_0;
                } else if (dpiId == 1) {
                    return DpiConstants.UI_DPI_ID_1;
                } else if (dpiId == 2) {
                    return DpiConstants.UI_DPI_ID_2;
                } else if (dpiId == 3) {
                    return DpiConstants.UI_DPI_ID_3;
                } else if (dpiId == 4) {
                    return DpiConstants.UI_DPI_ID_4;
                }
                // Any id other than 0 to 4 ends here; the message names it uiDpiId to tell it
                // apart from the physical case.
                throw new IllegalStateException("Unexpected uiDpiId=" + dpiId + ", dpiScale=" + DpiUtil.INSTANCE.dpiIdToScale(dpiId));
            }
        };
    }
}
