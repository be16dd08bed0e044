package devtools;

import android.app.Application;
import android.os.StrictMode;

import core.DevFlags;

/** Developer checks for debug builds: strict mode logs disk and network use on the main thread. */
public class DevTools {
    public static void install(Application app) {
        // Does nothing unless DevFlags.strictMode is on; violations are only logged, never fatal.
        if (!DevFlags.strictMode) return;
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
    }
}
