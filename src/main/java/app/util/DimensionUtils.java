/*
 * Converts between dp and pixels using the display density, checks right-to-left layout direction,
 * and sums numbers with optional sign inversion.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

import androidx.core.view.ViewCompat;

/**
 * This class contains utility methods to work with Android dimensions or pixel values.
 *
 */
public class DimensionUtils {

	public static float dpToPx(Context context, float dp) {
		return TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				dp,
				context.getResources().getDisplayMetrics());
	}

	/**
	 * Rounds to the nearest pixel, e.g. 10dp at density 1.5 gives 15.
	 */
	public static int dpToPxInt(Context context, int dp) {
		return Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				dp,
				context.getResources().getDisplayMetrics()));
	}

	public static int pxToDp(Context context, int px) {
		float density = context.getResources().getDisplayMetrics().density;
		// Subtracts 0.5 before dividing, e.g. 15px at density 1.5 gives round(14.5 / 1.5) =
		// round(9.67) = 10.
		return Math.round((px - 0.5f) / density);
	}

	public static int dimenResToDp(Context context, int dimenResId) {
		Resources r = context.getResources();
		// Casts instead of rounding, so 10.9dp becomes 10.
		return (int) (r.getDimension(dimenResId) / r.getDisplayMetrics().density);
	}

	public static boolean isRtlLayout(View view) {
		return ViewCompat.getLayoutDirection(view) == View.LAYOUT_DIRECTION_RTL;
	}

	public static int sumFloats(boolean invert, float... args) {
		// A null varargs array gives 0.
		if (args == null) return 0;
		int returnInt = 0;
		for (int i = 0; i < args.length; i++) {
			// The compound assignment casts to int after each step, so fractions are lost along
			// the way: 1.5 and 1.5 give 1 and then 2, not 3.
			returnInt += invert ? args[i] * -1 : args[i];
		}
		return returnInt;
	}

	public static int sumInts(boolean invert, int... args) {
		if (args == null) return 0;
		int returnInt = 0;
		for (int i = 0; i < args.length; i++) {
			returnInt += invert ? args[i] * -1 : args[i];
		}
		return returnInt;
	}
}
