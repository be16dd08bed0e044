package home;

import android.content.pm.PackageManager;

import app.host.YoHost;
import app.hud.LandscapeView;
import app.settings.BaseWindow;

import core.AppContext;

import locale.FeatureFlags;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.UiComponent;
import rs.lib.mp.gl.ui.UiControl;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.RsMotionEvent;

import yo.lib.mp.model.location.GeoLocationMonitor;
import yo.lib.mp.model.location.LocationManager;

/**
 * The search widget's call for a home location: from {@link #start()} on, a hint under the widget
 * asks the user to choose the home, until the location manager has a fixed home; then the hint goes.
 * While the hint shows, a tap on the widget asks the window for the location permission; once it is
 * granted, the place that geo-location finds becomes the fixed home.
 */
public class HomeButtonController {
   private final UiControl widget;
   private UiComponent hint;
   /**
    * Kept in fields so that stop removes the very listeners start added.
    */
   private final EventListener<Event> homeListener = event -> this.onHomeChange();
   private final EventListener<Event> resizeListener = event -> this.layout();
   private final EventListener<RsMotionEvent> motionListener = this::onMotion;

   public HomeButtonController(UiControl widget) {
      this.widget = widget;
   }

   /** Shows the hint while no home is fixed; a shown hint is left as it is. Runs on the widget's thread. */
   public void start() {
      LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
      // With a hint shown or a home fixed there is nothing to do, so a repeated start adds no
      // second set of listeners.
      if (hint != null || manager.getFixedHomeId() != null) {
         return;
      }

      UiComponent label = new UiComponent();
      label.name = "homeHint";
      label.setEnabled(false);
      label.setText(FeatureFlags.get("Choose your home location"));
      hint = label;
      widget.addChild(label);
      widget.onResize.add(resizeListener);
      // Made interactive so it gets the motion events a tap is read from.
      widget.setInteractive(true);
      widget.onMotion.add(motionListener);
      manager.onChange.add(homeListener);
      // Placed now, without waiting for a resize.
      layout();
   }

   /** A tap while the hint shows asks the window of the view that holds the widget for the permission, on the main thread. */
   private void onMotion(RsMotionEvent e) {
      // Only a released touch that was not dragged counts as a tap; once the hint is gone taps do
      // nothing.
      if (!e.isUp() || e.isDragged() || hint == null) {
         return;
      }

      DisplayObject view = widget;
      // Walks up to the LandscapeView that holds the widget; a widget outside one asks nothing.
      while (view != null && !(view instanceof LandscapeView)) {
         view = view.parent;
      }
      if (view == null) {
         return;
      }

      BaseWindow window = ((LandscapeView) view).getAppWindow();
      // Only the first result decides, and an empty one counts as refused.
      AppContext.get().getMainThreadController().post(() -> window.checkPermission(result -> {
         if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
            fixFoundHome();
         }
      }));
   }

   /** The place that geo-location found, or finds next, becomes the fixed home. Runs on the main thread. */
   private void fixFoundHome() {
      LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
      GeoLocationMonitor monitor = manager.getGeoLocationMonitor();
      // No place found yet: tries again once, at the monitor's next change.
      if (monitor.getInfo() == null) {
         monitor.getOnChange().addOnce(event -> fixFoundHome());
         return;
      }

      manager.setFixedHomeId(monitor.getInfo().getId());
      manager.apply();
   }

   /** The location manager tells on the main thread; the hint goes on the widget's thread. */
   private void onHomeChange() {
      // Changes while no home is fixed leave the hint.
      if (YoHost.getInstance().getModel().getLocationManager().getFixedHomeId() == null) {
         return;
      }

      widget.getThreadController().post(() -> {
         // The widget may have been disposed by the time this runs.
         if (!widget.isDisposed()) {
            stop();
         }
      });
   }

   /** Centres the hint just under the widget. */
   private void layout() {
      if (hint == null) {
         return;
      }

      // Validated first so its width is measured; a widget 200 wide and a hint 120 wide give x 40.
      hint.validate();
      hint.setX((widget.getWidth() - hint.getWidth()) / 2f);
      hint.setY(widget.getHeight());
   }

   /** Takes the hint and its listeners away. */
   public void stop() {
      // The listeners are removed even when the hint is already gone.
      YoHost.getInstance().getModel().getLocationManager().onChange.remove(homeListener);
      widget.onResize.remove(resizeListener);
      widget.onMotion.remove(motionListener);
      if (hint != null) {
         widget.removeChild(hint);
         hint.dispose();
         hint = null;
      }
   }
}
