package share;

import android.content.Context;

/** Sharing from the app, through its context. */
public class ShareHelper {
    public final Context context;

    public ShareHelper(Context context) {
        // The helper holds the context as long as it lives; an activity context stays reachable
        // through it.
        this.context = context;
    }
}
