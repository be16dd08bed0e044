package yo.lib.mp.gl.core;

import android.content.Context;

import app.dpi.DpiScale;

/** A dpi scale of one fixed density, for a context: the density that {@link #getDpiConstant} gives. */
public abstract class DpiScaleBase implements DpiScale {
    /**
     * Kept for the subclasses, which give the density.
     */
    protected final Context context;

    public DpiScaleBase(Context context) {
        this.context = context;
    }

    /** The density, in dots per inch ({@link DpiConstants}). */
    public abstract int getDpiConstant();
}
