package files;

import android.content.Context;

/** The app's files, reached through its context. */
public class FileHelper {
    /**
     * Held as given for the helper's whole life; every file is reached through it.
     */
    public final Context context;

    public FileHelper(Context context) {
        this.context = context;
    }
}
