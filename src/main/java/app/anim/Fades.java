package app.anim;

import android.view.View;

/** View fades. */
public final class Fades {
    private static final long DURATION_MS = 300;

    private Fades() {
    }

    /** Fades the view out, then hides it (GONE) at full alpha again. */
    public static void fadeOut(View view) {
        view.animate().alpha(0f).setDuration(DURATION_MS).withEndAction(() -> {
            view.setVisibility(View.GONE);
            // Alpha is reset after hiding, so the view shows fully opaque when made visible again.
            view.setAlpha(1f);
        });
    }
}
