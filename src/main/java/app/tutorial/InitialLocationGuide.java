/*
 * Runs until the user has a fixed home location. onBegin finishes at once if a fixed home id
 * already exists. Otherwise it subscribes to location-manager changes and posts creation of the
 * home button controller. A delay timer, restarted on each resume while no home is set, also
 * starts the controller on tick if none exists yet. Every controller change goes through the
 * lifecycle thread controller and checks isFinished, because posted calls can run after the guide
 * ends. onEnd unsubscribes, stops the timer and posts the controller's stop.
 */
package app.tutorial;

import app.host.YoHost;

import core.Logger;

import guide.BaseGuide;

import home.HomeButtonController;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import timer.DelayTimer;

import kotlin.Unit;

import yo.lib.mp.model.location.LocationManager;

public class InitialLocationGuide extends BaseGuide {
   /**
    * Created with a 5000 ms delay; its tick runs buttonListener.
    */
   private DelayTimer timer;
   private HomeButtonController myButtonController;
   private final EventListener<Event> buttonListener;
   private EventListener<Event> homeChangeListener;

   public InitialLocationGuide(TutorialHost host) {
      super(host);
      this.buttonListener = new EventListener<Event>() {
         private Unit showButtonController() {
            // The posted call may run after the guide has finished, so it does nothing in that
            // case.
            if (InitialLocationGuide.this.isFinished) {
               return null;
            } else if (InitialLocationGuide.this.myButtonController != null) {
               return null;
            } else {
               InitialLocationGuide guide = InitialLocationGuide.this;
               guide.myButtonController = guide.getView().getHomeControls().getButtonController();
               InitialLocationGuide.this.myButtonController.start();
               return null;
            }
         }

         @Override
         public void onEvent(Event event) {
            // The controller work is posted through the lifecycle's thread controller rather than
            // run inside the tick, in the same way as the create and dispose calls.
            InitialLocationGuide.this.getLifecycle().getThreadController().post(() -> this.showButtonController());
         }
      };
      this.homeChangeListener = event -> this.onHomeChanged(event);
      this.timer = new DelayTimer(5000L, 1);
      this.timer.onTick.add(this.buttonListener);
   }

   private Unit disposeButtonController() {
      if (this.isFinished) {
         return null;
      } else {
         // Stopping and clearing the controller lets a later createButtonController pass its null
         // precondition.
         if (this.myButtonController != null) {
            this.myButtonController.stop();
            this.myButtonController = null;
         }

         return null;
      }
   }

   private Unit createButtonController() {
      if (this.isFinished) {
         return null;
      } else if (this.myButtonController != null) {
         // Precondition: no controller may exist when the creation posted from onBegin runs.
         throw new RuntimeException("unexpected state, myButtonController != null");
      } else {
         this.myButtonController = this.getView().getHomeControls().getButtonController();
         this.myButtonController.start();
         return null;
      }
   }

   private void onHomeChanged(Event event) {
      // Only a non-null fixed home id ends the guide; other location changes are ignored.
      if (YoHost.getInstance().getModel().getLocationManager().getFixedHomeId() != null) {
         this.onHomeSelected();
      }
   }

   private void onHomeSelected() {
      Logger.log("InitialLocaitonSearchGuide.onHomeSelected()");
      this.finish();
   }

   @Override
   protected void onReset() {
   }

   /**
    * Removes the home listener, stops the timer and stops and drops the controller through a posted call.
    */
   @Override
   protected void onEnd() {
      LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
      manager.onChange.remove(this.homeChangeListener);
      if (this.timer.isRunning()) {
         this.timer.stop();
      }

      this.getLifecycle().getThreadController().post(() -> this.disposeButtonController());
   }

   @Override
   protected void onStop() {
      this.timer.stop();
   }

   @Override
   protected void onResume() {
      LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
      // Reset before start, so each resume without a home waits the full delay again.
      if (manager.getFixedHomeId() == null) {
         this.timer.reset();
         this.timer.start();
      }
   }

   @Override
   protected void onBegin() {
      LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
      if (manager.getFixedHomeId() != null) {
         Logger.info("InitialLocationSearchGuide.doStart(), homeId is already selected");
         this.finish();
      } else {
         // The listener is added only on this branch, and onEnd removes it.
         manager.onChange.add(this.homeChangeListener);
         this.getLifecycle().getThreadController().post(() -> this.createButtonController());
      }
   }
}
