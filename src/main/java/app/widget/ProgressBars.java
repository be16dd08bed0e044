package app.widget;

import android.content.res.ColorStateList;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

/** Progress bar helpers. */
public final class ProgressBars {
    /**
     * Static helpers only; no instances.
     */
    private ProgressBars() {
    }

    /** Tints the bar's progress and its indeterminate animation with the colour resource. */
    public static void setTint(ProgressBar bar, int colorRes) {
        // One tint for both progress and indeterminate drawing, so the bar looks the same in
        // either mode.
        ColorStateList tint = ColorStateList.valueOf(ContextCompat.getColor(bar.getContext(), colorRes));
        bar.setProgressTintList(tint);
        bar.setIndeterminateTintList(tint);
    }
}
