package app.tutorial;

import androidx.fragment.app.Fragment;

import app.host.YoHost;
import app.hud.LandscapeView;
import app.screen.phone.AppPhoneScreen;
import app.settings.BaseWindow;

import core.Dispatcher;

import guide.BaseGuide;

import rs.lib.mp.event.EventListener;

import yo.lib.mp.model.options.GeneralOptions;

/**
 * The window's guides. Once the window has started it shows the HUD's guides one at a time, each
 * only while its condition holds: the initial location guide while no home is fixed, the
 * inspector's touch tutorial (the window's {@link BaseWindow#getInspectorTutorial()}) until it is
 * complete, the report-weather button's guide until the button was seen. The alarm guide, a
 * dialog, starts beside them while an alarm cannot ring. The running guides are resumed and paused
 * with the window; each gets from here the window, its fragment and its HUD view.
 */
public class TutorialHost {
   private final BaseWindow window;
   /** The HUD's next step: 0 the location, 1 the inspector, 2 the report-weather button, 3 none. */
   private int step;
   private BaseGuide hudGuide;
   private BaseGuide alarmGuide;
   private boolean disposed;
   private final EventListener<Object> hudGuideListener = event -> this.startNextHudGuide();
   private final EventListener<Object> inspectorListener = event -> this.onInspectorTutorialComplete();

   public TutorialHost(BaseWindow window) {
      this.window = window;
   }

   public BaseWindow getWindow() {
      return window;
   }

   public Fragment getFragment() {
      return window.getFragment();
   }

   public LandscapeView getView() {
      return window.getStageHost().getLandscapeView();
   }

   /** Starts the guides that are due; called on the main thread once the window has started. */
   public void start() {
      if (AlarmClockGuide.shouldShowAlarmGuide(window.getContext())) {
         alarmGuide = new AlarmClockGuide(this);
         alarmGuide.start();
      }

      // the HUD's guides point at the phone HUD's controls
      if (getView() instanceof AppPhoneScreen) {
         startNextHudGuide();
      }
   }

   private void startNextHudGuide() {
      if (disposed) {
         return;
      }

      if (hudGuide != null) {
         hudGuide.onFinish.remove(hudGuideListener);
         hudGuide = null;
      }

      while (step < 3) {
         int current = step++;
         if (current == 0 && YoHost.getInstance().getModel().getLocationManager().getFixedHomeId() == null) {
            startHudGuide(new InitialLocationGuide(this));
            return;
         }

         if (current == 1 && !GeneralOptions.INSTANCE.isTutorialComplete()) {
            InspectorTouchTutorial tutorial = window.getInspectorTutorial();
            tutorial.completionSignal.add(inspectorListener);
            // The tutorial works on the HUD, on the window's thread.
            window.getThreadController().post(() -> {
               if (!window.isDisposing()) {
                  tutorial.start();
               }
            });
            return;
         }

         if (current == 2 && !GeneralOptions.wasFeatureSeen("reportWeatherButton")) {
            startHudGuide(new WeatherButtonGuide(this));
            return;
         }
      }
   }

   private void startHudGuide(BaseGuide guide) {
      hudGuide = guide;
      guide.onFinish.add(hudGuideListener);
      guide.start();
   }

   private void onInspectorTutorialComplete() {
      window.getInspectorTutorial().completionSignal.remove(inspectorListener);
      Dispatcher.main().post(this::startNextHudGuide);
   }

   public void resume() {
      if (hudGuide != null) {
         hudGuide.resume();
      }
   }

   public void pause() {
      if (hudGuide != null) {
         hudGuide.pause();
      }
   }

   /** Drops the running guides with the window. */
   public void dispose() {
      disposed = true;
      if (hudGuide != null) {
         hudGuide.onFinish.remove(hudGuideListener);
         hudGuide.dispose();
         hudGuide = null;
      }

      if (alarmGuide != null) {
         alarmGuide.dispose();
         alarmGuide = null;
      }
   }
}
