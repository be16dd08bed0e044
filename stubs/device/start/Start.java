package start;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Stand-in for the device: the start runner. It builds the Android sandbox through Robolectric's
 * runner (no emulator, no device), starts the manifest's launcher activity (or the one named by
 * -Dstart.activity) through its lifecycle, runs the main looper, prints what happened and the view
 * tree, and saves a PNG of the window. Not a test: surefire does not pick it up. Run with
 *   mvn -q test-compile exec:exec [-Dstart.out=shot.png] [-Dstart.activity=some.Activity]
 */
public final class Start {
    public static void main(String[] args) {
        // Robolectric needs its runner to build the Android sandbox: run one JUnit method through it.
        Result result = new JUnitCore().run(Request.method(Launch.class, "launch"));
        for (Failure f : result.getFailures()) {
            System.err.println("start failed: " + f.getMessage());
            if (!(f.getException() instanceof NoLauncher)) System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The manifest declares no MAIN/LAUNCHER activity yet. */
    static final class NoLauncher extends IllegalStateException {
        NoLauncher(String packageName) {
            super("the manifest of " + packageName + " declares no MAIN/LAUNCHER activity yet: nothing to start");
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-hdpi")
    public static class Launch {
        @Test
        public void launch() throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            say("application " + app.getClass().getName() + " (" + app.getPackageName() + ")");
            String wanted = System.getProperty("start.activity", "");
            Intent intent;
            if (wanted.isEmpty()) {
                intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                if (intent == null) throw new NoLauncher(app.getPackageName());
            } else {
                intent = new Intent().setComponent(new ComponentName(app, wanted));
            }
            String name = intent.getComponent().getClassName();
            say("launching " + name);

            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            controller.create();      say("onCreate");
            controller.start();       say("onStart");
            controller.postCreate(null);
            controller.resume();      say("onResume");
            controller.visible();     say("window visible");
            Shadows.shadowOf(Looper.getMainLooper()).idle();

            Activity activity = controller.get();
            View decor = activity.getWindow().getDecorView();
            say("window " + decor.getWidth() + "x" + decor.getHeight() + " px, title \"" + activity.getTitle() + "\"");
            dump(decor, "  ");

            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File out = new File(System.getProperty("start.out", "start.png")).getAbsoluteFile();
            File dir = out.getParentFile();
            if (dir != null) dir.mkdirs();
            try (OutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            say("screenshot " + out);

            controller.pause();   say("onPause");
            controller.stop();    say("onStop");
            controller.destroy(); say("onDestroy");
        }

        private static void dump(View v, String indent) {
            if (v.getVisibility() != View.VISIBLE) return;
            StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
            if (v.getId() != View.NO_ID && v.getId() != 0) {
                try {
                    line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
                } catch (RuntimeException ignored) {
                    // id without a name
                }
            }
            int[] at = new int[2];
            v.getLocationInWindow(at);
            line.append(" [").append(at[0]).append(',').append(at[1]).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                line.append(" \"").append(((TextView) v).getText()).append('"');
            }
            say(line.toString());
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
            }
        }

        private static void say(String s) {
            System.out.println("[start] " + s);
        }
    }
}
