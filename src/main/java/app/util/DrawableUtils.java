/*
 * Produces tinted drawables: the drawable is wrapped, mutated so the tint does not reach other
 * users of the same resource, tinted, and then copied through its constant state.
 */
package app.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import androidx.core.graphics.drawable.DrawableCompat;

public class DrawableUtils {

    public static final Drawable getTintedDrawable(Context context, int resId, int color) {
        Drawable d = ContextCompat.getDrawable(context, resId);
        return tintDrawable(d, color);
    }

    public static final Drawable tintDrawable(Drawable drawable, int color) {
        Drawable tintedDrawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(tintedDrawable, color);
        Drawable.ConstantState constantState = tintedDrawable.getConstantState();
        // The result is a new instance built from the tinted state, not the wrapper itself.
        tintedDrawable = constantState.newDrawable();
        return tintedDrawable;
    }

    /**
     * colorResId is a color resource id, turned into a color with ContextCompat.getColor before
     * tinting.
     */
    public static Drawable getTintedDrawableFromAttr(Context context, int resId, int colorResId) {
        return getTintedDrawable(context, resId, ContextCompat.getColor(context, colorResId));
    }

}
