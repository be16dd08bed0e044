package start;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.service.wallpaper.WallpaperService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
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
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import app.render.GlStageRenderer;
import app.display.TextField;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import screen.HostScreen;
import app.host.YoHost;
import appdataserver.AppdataServer;
import catalog.CategoryViewItem;
import catalog.LandscapeCard;
import commentsserver.CommentsServer;
import landscape.organizer.LandscapeArgsFactory;
import landscape.organizer.LandscapeCatalog;
import landscapeserver.LandscapeServer;
import radarserver.RadarServer;
import app.radar.RadarActivity;
import yo.lib.mp.model.location.Location;
import weatherserver.WeatherServer;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LoadShowcaseTask;
import yo.lib.mp.model.location.LocationId;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.host.YoApplication;
import yo.host.ui.landscape.card.LandscapeCardDialogActivity;
import yo.lib.mp.model.server.LocationServer;
import yo.lib.mp.model.server.YoServer;
import yo.wallpaper.Wallpaper;

/**
 * Stand-in for the device: the start runner. It builds the Android sandbox through Robolectric's
 * runner (no emulator, no device), starts the manifest's launcher activity (or the one named by
 * -Dstart.activity) through its lifecycle, runs the main looper, prints what happened and the view
 * tree, and saves a PNG of the window. Like a device it runs the app in its Application, is online, and gives each GLSurfaceView a surface and a first frame (GlDriver answers the
 * GL calls). It starts the weather server stand-in and points the app's server settings at it, and
 * prints the app's log. Not a test: surefire does not pick it up. Run with
 *   mvn -q test-compile exec:exec [-Dstart.out=shot.png] [-Dstart.activity=some.Activity] [-Dstart.device=tablet|tv]
 * -Dstart.widget=<provider> places a widget of the provider, as the launcher does, instead of an
 * activity; -Dstart.service=yo.wallpaper.Wallpaper sets the live wallpaper, as the system does.
 * With -Dstart.activity=yo.host.ui.landscape.card.LandscapeCardDialogActivity, -Dstart.landscape
 * names the landscape whose card opens, with the arguments that the catalog's long press gives.
 * With -Dstart.activity=app.radar.RadarActivity it starts the radar tile server stand-in and opens the
 * radar at the home location, as the main screen's Radar menu item does.
 */
public final class Start {
    public static void main(String[] args) {
        System.setProperty("robolectric.logging", "stdout");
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
    // the tests run in a plain Application (robolectric.properties); the app runs in its manifest's
    @Config(qualifiers = "w360dp-h640dp-hdpi", application = YoApplication.class)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            say("application " + app.getClass().getName() + " (" + app.getPackageName() + ")");
            goOnline(app);
            WeatherServer server = new WeatherServer(new File("stubs/servers/weatherserver/weather-data.json"));
            YoServer.weatherUrl = server.getUrl();
            LocationServer.url = server.getUrl();
            say("weather and location server stand-in at " + server.getUrl());
            AppdataServer appdata = new AppdataServer(new File("stubs/servers/appdataserver/data"));
            YoServer.appdataUrl = appdata.getUrl();
            say("app data server stand-in at " + appdata.getUrl());
            LandscapeServer landscapes = new LandscapeServer(new File("stubs/servers/landscapeserver/data"));
            YoServer.landscapeUrl = landscapes.getUrl();
            say("landscape server stand-in at " + landscapes.getUrl());
            CommentsServer comments = new CommentsServer(new File("stubs/servers/commentsserver/data"));
            YoServer.commentsUrl = comments.getUrl();
            say("comments server stand-in at " + comments.getUrl());
            // -Dstart.device=tablet or tv: the device's configuration, a large screen or a television
            String device = System.getProperty("start.device", "");
            // Robolectric's leading "+" applies these qualifiers over w360dp-h640dp-hdpi. A real
            // device has one fixed configuration.
            if (device.equals("tablet")) RuntimeEnvironment.setQualifiers("+w1280dp-h800dp-xlarge-land-mdpi");
            else if (device.equals("tv")) RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television-xhdpi");
            if (!device.isEmpty()) say("device " + device + ": " + RuntimeEnvironment.getQualifiers());
            String widget = System.getProperty("start.widget", "");
            String service = System.getProperty("start.service", "");
            if (!widget.isEmpty()) placeWidget(app, widget);
            if (!service.isEmpty()) startWallpaper(app, service);
            if (!widget.isEmpty() || !service.isEmpty()) {
                server.stop();
                appdata.stop();
                landscapes.stop();
                comments.stop();
                return;
            }
            String wanted = System.getProperty("start.activity", "");
            String landscapeId = System.getProperty("start.landscape", "");
            boolean card = wanted.equals(LandscapeCardDialogActivity.class.getName());
            // the radar's tile server, for the radar screen
            RadarServer radar = null;
            if (wanted.equals(RadarActivity.class.getName())) {
                radar = new RadarServer(new File("stubs/servers/radarserver/radar.json"));
                YoServer.radarUrl = radar.getUrl();
                say("radar server stand-in at " + radar.getUrl());
            }
            Intent intent;
            if (wanted.isEmpty()) {
                intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                if (intent == null) throw new NoLauncher(app.getPackageName());
            } else {
                intent = new Intent().setComponent(new ComponentName(app, wanted));
                if (card) intent.putExtras(cardArgs(landscapeId));
                if (radar != null) intent = radarIntent(app);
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
            Activity activity = controller.get();
            View decor = activity.getWindow().getDecorView();
            long end = System.currentTimeMillis() + 20000;
            // This waits for a GL view, a radar tile request or 20 s, whichever comes first. A
            // device's frames would keep coming instead.
            while (findGlView(decor) == null && !radarTilesAsked(radar) && System.currentTimeMillis() < end) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            GLSurfaceView glView = findGlView(decor);
            // the model has loaded: a landscape asked for is chosen before the screen loads one
            if (!landscapeId.isEmpty() && !card) selectLandscape(landscapeId);
            if (glView != null) drawFirstFrame(glView);
            Shadows.shadowOf(Looper.getMainLooper()).idle();

            if (radar != null) {
                // the tiles asked for come in
                for (long until = System.currentTimeMillis() + 2000; System.currentTimeMillis() < until; ) {
                    Shadows.shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(10);
                }
                say("radar server answered " + radar.getRequests());
            }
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
            server.stop();
            appdata.stop();
            landscapes.stop();
            comments.stop();
            if (radar != null) radar.stop();
        }

        private static boolean radarTilesAsked(RadarServer radar) {
            if (radar == null) return false;
            for (String path : radar.getRequests()) if (path.contains("/tile/")) return true;
            return false;
        }

        /** As the main screen's menu opens the radar: at the home location, once the model and the location's info are there. */
        private static Intent radarIntent(Context app) throws InterruptedException {
            YoHost host = YoHost.getInstance();
            host.startModelLoad(null);
            Location location = null;
            long end = System.currentTimeMillis() + 20000;
            while ((location == null || location.getInfo() == null) && System.currentTimeMillis() < end) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
                if (host.isReady() && location == null) {
                    location = new Location(host.getModel().getLocationManager());
                    location.select(LocationId.HOME);
                }
            }
            if (location == null) throw new IllegalStateException("the model did not load");
            say("radar at " + location.getResolvedId() + " (" + location.getLatitude() + ", " + location.getLongitude() + ")");
            return RadarActivity.createIntent(app, location);
        }

        /** The card's arguments, as the organizer gives them for the home location's long press on the landscape's row. */
        private static Bundle cardArgs(String id) throws InterruptedException {
            YoHost host = YoHost.getInstance();
            host.startModelLoad(null);
            LoadShowcaseTask showcase = new LoadShowcaseTask();
            showcase.start();
            long end = System.currentTimeMillis() + 20000;
            while (!(host.isReady() && showcase.isFinished()) && System.currentTimeMillis() < end) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            YoModel model = YoModel.INSTANCE;
            String locationId = host.getModel().getLocationManager().resolveId(LocationId.HOME);
            String selectedId = model.getLandscapeManager().resolveLandscapeIdForLocationId(locationId);
            for (CategoryViewItem category : LandscapeCatalog.INSTANCE.build(selectedId, model.getLandscapeManager().getRandomController().getCurrentId(), showcase.getShowcase(), model.isFree())) {
                for (LandscapeCard card : category.items) {
                    if (card.landscapeId.equals(id)) return LandscapeArgsFactory.INSTANCE.createArgs(locationId != null ? locationId : LocationId.HOME, true, card, false, 1, null);
                }
            }
            throw new IllegalArgumentException("no landscape " + id + " in the catalog");
        }

        /** As the user does: the landscape is chosen for the selected location, once its info is there. */
        private static void selectLandscape(String id) throws InterruptedException {
            YoHost host = YoHost.getInstance();
            long end = System.currentTimeMillis() + 20000;
            LocationInfo info = null;
            while (info == null && System.currentTimeMillis() < end) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
                if (!host.isReady()) continue;
                LocationManager manager = host.getModel().getLocationManager();
                String selected = manager.getSelectedId() != null ? manager.getSelectedId() : LocationId.HOME;
                info = LocationInfoCollection.getOrNull(manager.resolveId(selected));
            }
            if (info == null) {
                say("no location info to select landscape " + id + " for");
                return;
            }
            info.setLandscapeId(id);
            say("landscape " + id + " selected for " + info);
        }

        /** The device is on a validated network. */
        /**
         * What the launcher does when the user places a widget of the provider: the widget is made
         * with the initial layout of the provider's info, and the update broadcast of its id is sent.
         */
        private static void placeWidget(Context app, String providerName) throws Exception {
            ComponentName provider = new ComponentName(app, providerName);
            int infoXml = app.getPackageManager().getReceiverInfo(provider, PackageManager.GET_META_DATA)
                .metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
            XmlResourceParser parser = app.getResources().getXml(infoXml);
            while (parser.next() != XmlResourceParser.START_TAG) { }
            int layout = parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
            AppWidgetManager widgets = AppWidgetManager.getInstance(app);
            int id = Shadows.shadowOf(widgets).createWidget(Class.forName(providerName).asSubclass(AppWidgetProvider.class), layout);
            say("widget " + id + " of " + providerName + " placed");
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
            say("update broadcast sent");
            // the weather loads: the views are filled twice, before the weather and with it
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            say("the widget's views:");
            dump(Shadows.shadowOf(widgets).getViewFor(id), "  ");
        }

        /**
         * What the system does when the user sets the live wallpaper: the service is created, then
         * its engine, which gets its surface; the GL thread's part runs on this thread.
         */
        private static void startWallpaper(Context app, String serviceName) throws Exception {
            WallpaperService service = Robolectric.buildService(Class.forName(serviceName).asSubclass(WallpaperService.class)).create().get();
            say("service " + serviceName + " created");
            Wallpaper.WallpaperEngine engine = (Wallpaper.WallpaperEngine) service.onCreateEngine();
            engine.onCreate(engine.getSurfaceHolder());
            say("engine created");
            GlStageRenderer renderer = engine.getController().getRenderer();
            // Every GL10 call returns null and draws nothing. GLES20 calls go to GlDriver.
            GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (p, m, a) -> null);
            // The renderer is called on this thread. On a device it runs on the GL thread.
            renderer.onSurfaceCreated(gl, new EGLConfig() { });
            // This is a fixed 480x800 surface; a device gives its own screen size.
            renderer.onSurfaceChanged(gl, 480, 800);
            say("GL surface 480x800 given");
            Wallpaper.MainScreen screen = engine.getController().getMainScreen();
            long end = System.currentTimeMillis() + 20000;
            while ((screen.getLandscape() == null || screen.getWeatherView().getSkyText().equals("?")) && System.currentTimeMillis() < end) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            renderer.onDrawFrame(gl);
            Landscape landscape = screen.getLandscape();
            if (landscape == null) {
                say("no landscape");
                return;
            }
            say("landscape " + landscape.getDefinition().getId() + " (" + landscape.getClass().getSimpleName() + "), playing " + landscape.isPlay());
            say("stage:");
            sayHud(engine.getController().getStage(), "  ");
            engine.onDestroy();
            say("engine destroyed");
        }

        private static void goOnline(Context app) {
            ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
            // The network is fixed as connected, validated wifi for the whole run. A device's
            // network can change or drop.
            Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        }

        private static GLSurfaceView findGlView(View v) {
            if (v instanceof GLSurfaceView) return (GLSurfaceView) v;
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    GLSurfaceView found = findGlView(g.getChildAt(i));
                    if (found != null) return found;
                }
            }
            return null;
        }

        /**
         * What the GL thread does once the device gives the view a surface: the renderer is told
         * of the surface and its size and draws a frame (on this thread; GlDriver answers).
         */
        private static void drawFirstFrame(GLSurfaceView view) throws Exception {
            // mRenderer is a private field of the framework class, read by name. Only this lets
            // the renderer run here, since no GL thread is started.
            Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
            field.setAccessible(true);
            GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(view);
            GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (p, m, a) -> null);
            renderer.onSurfaceCreated(gl, new EGLConfig() { });
            renderer.onSurfaceChanged(gl, view.getWidth(), view.getHeight());
            renderer.onDrawFrame(gl);
            String stage = "";
            try {
                stage = ", stage " + renderer.getClass().getMethod("getStage").invoke(renderer).getClass().getName();
            } catch (NoSuchMethodException ignored) {
                // a renderer without a stage
            }
            say("GL surface " + view.getWidth() + "x" + view.getHeight() + ": " + renderer.getClass().getName() + stage + ", first frame drawn");
            if (renderer instanceof GlStageRenderer && ((GlStageRenderer) renderer).getStage() instanceof HostScreen.Stage) {
                showLandscape((HostScreen.Stage) ((GlStageRenderer) renderer).getStage(), () -> renderer.onDrawFrame(gl));
            }
        }

        /** Waits for the stage's landscape and tells which loaded, with its parts and what each shows. */
        private static void showLandscape(HostScreen.Stage stage, Runnable drawFrame) throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            while ((stage.getLandscapeTask() == null || !stage.getLandscapeTask().isFinished() || stage.getLandscape() == null) && System.currentTimeMillis() < end) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            Landscape landscape = stage.getLandscape();
            if (landscape == null) {
                say("no landscape: " + stage.getLandscapeTask().getError());
                return;
            }
            say("landscape " + landscape.getDefinition().getId() + " (" + landscape.getClass().getSimpleName() + "), playing " + landscape.isPlay()
                + ", sun " + Math.round(stage.getContext().getSunElevation()) + " degrees, season " + stage.getContext().getSeasonId());
            sayParts(landscape.getView().parts, "  ");
            // the device draws on: the next frame lays the HUD out
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            drawFrame.run();
            say("stage controls (the HUD over the landscape):");
            sayHud(stage, "  ");
        }

        /** The stage's display tree without the landscape's: each object's class, name, place and text; hidden ones are not opened. */
        private static void sayHud(DisplayObjectContainer parent, String indent) {
            for (DisplayObject dob : parent.getChildren()) {
                StringBuilder line = new StringBuilder(indent).append(dob.getClass().getSimpleName());
                if (dob.name != null) line.append(" ").append(dob.name);
                line.append(" [").append(Math.round(dob.getX())).append(",").append(Math.round(dob.getY())).append("]");
                if (dob instanceof TextField) line.append(" \"").append(((TextField) dob).getText()).append("\"");
                if (!dob.isVisible()) line.append(" (hidden)");
                if (dob instanceof Landscape) line.append(" (its parts above)");
                say(line.toString());
                if (dob.isVisible() && !(dob instanceof Landscape) && !(dob instanceof TextField) && dob instanceof DisplayObjectContainer) {
                    sayHud((DisplayObjectContainer) dob, indent + "  ");
                }
            }
        }

        private static void sayParts(LandscapePart part, String indent) {
            for (LandscapePart child : part.getChildren()) {
                DisplayObject dob = child.dob;
                say(indent + child.getClass().getSimpleName() + (child.name != null ? " " + child.name : "")
                    + (dob == null ? "" : " on " + dob.name + (dob.isVisible() ? "" : " (hidden)")));
                sayParts(child, indent + "  ");
            }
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
