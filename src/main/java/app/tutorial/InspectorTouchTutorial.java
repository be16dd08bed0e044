/*
 * Shows a finger sprite and a hint label that point at the temperature indicator, asking the user
 * to tap it, and pulses the inspector folder's alpha. start looks up the indicator and, if one
 * exists, subscribes to time, layout, resize, overlay and folder-action events. It then starts a
 * 16 ms timer and builds the sprite and label in activate. updateVisibility shows the hint only
 * when the indicator is expandable, the folder is closed, the moment is live and the overlay is
 * hidden. positionHint keeps the sprite under the indicator and the label centred. A folder action
 * finishes the tutorial; finish and stop both detach, which unsubscribes everything and fires
 * completionSignal.
 */
package app.tutorial;

import platform.Analytics;

import app.hud.LandscapeView;
import app.photo.landscape.WeatherStyle;
import app.settings.BaseWindow;

import locale.FeatureFlags;

import core.AppContext;
import core.Logger;

import debugui.StageHost;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.UiComponent;
import rs.lib.mp.gl.ui.UiControl;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.GlStage;
import rs.lib.mp.pixi.TouchPoint;
import rs.lib.mp.time.Moment;

import rs.lib.mp.event.Signal;

import timer.DelayTimer;

import kotlin.Unit;

import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.mp.model.options.GeneralOptions;

public class InspectorTouchTutorial {
   private BaseWindow host;
   private DisplayObjectContainer fingerSprite;
   private boolean started;
   private DelayTimer timer;
   private float scale;
   private UiComponent hintLabel;
   private TemperatureIndicator temperatureIndicator;
   private InspectorFolder inspectorFolder;
   /**
    * Dispatched with null at the end of detach, whether the tutorial ended through a folder action
    * or through stop.
    */
   public Signal completionSignal;
   private EventListener<Event> momentListener;
   private EventListener<Event> afterLayoutListener;
   private EventListener<Event> temperatureResizeListener;
   private EventListener<Event> expandableListener;
   private EventListener<Event> inspectorActionListener;
   private EventListener<Event> stageResizeListener;
   private EventListener<Event> visibilityListener;
   private EventListener<Event> timerListener;

   public InspectorTouchTutorial(BaseWindow host) {
      // Each listener is kept in a field so that detach can remove the exact instance it added.
      this.momentListener = event -> this.onMomentChanged(event);
      this.afterLayoutListener = event -> this.onAfterLayout(event);
      this.temperatureResizeListener = event -> this.onTemperatureResize(event);
      this.expandableListener = event -> this.onExpandableChanged(event);
      this.inspectorActionListener = event -> this.onInspectorAction(event);
      this.stageResizeListener = event -> this.onStageResize(event);
      this.visibilityListener = event -> this.onVisibilityChanged(event);
      this.timerListener = new EventListener<Event>() {
         @Override
         public void onEvent(Event event) {
            // Pulses the folder alpha between 0.2 and 1 once per second
            float phase = (float)(System.currentTimeMillis() % 1000L) / 1000.0F;
            // Worked values: phase 0 gives distance 0.5 and alpha 0.5*1.6+0.2 = 1.0. Phase 0.25
            // gives 0.6. Phase 0.5 gives 0.2.
            float distance = Math.abs(phase - 0.5F);
            InspectorTouchTutorial.this.inspectorFolder.setAlpha(distance * 0.8F * 2.0F + 0.2F);
         }
      };
      this.completionSignal = new Signal();
      this.host = host;
   }

   private void finish() {
      Analytics.logEvent("tut_inspector_touch_done", null);
      // The completion flag is set in a posted call, while detach runs immediately.
      AppContext.getInstance().getThreadController().post(() -> markComplete());
      this.detach();
   }

   private static Unit markComplete() {
      GeneralOptions.INSTANCE.setTutorialInspectorComplete(true);
      return null;
   }

   /**
    * A null timer means start() found no temperature indicator and nothing was attached, or detach
    * already ran, so there is nothing to undo.
    */
   private void detach() {
      DelayTimer timer = this.timer;
      if (timer == null) {
         return;
      }

      timer.stop();
      this.timer.onTick.remove(this.timerListener);
      // Clearing the timer makes any later detach, such as stop after finish, return early.
      this.timer = null;
      // The pulse may have left the folder at a partial alpha, so it is restored to fully opaque.
      this.inspectorFolder.setAlpha(1.0F);
      Moment moment = this.host.getModel().getTimeModel().moment;
      this.inspectorFolder.onAction.remove(this.inspectorActionListener);
      moment.onChange.remove(this.momentListener);
      StageHost stageHost = this.host.getStageHost();
      LandscapeView view = stageHost.getLandscapeView();
      GlStage stage = stageHost.getStage();
      view.getOnAfterLayout().remove(this.afterLayoutListener);
      this.temperatureIndicator.onResize.remove(this.temperatureResizeListener);
      this.temperatureIndicator.onExpandableChange.remove(this.expandableListener);
      stage.onResize.remove(this.stageResizeListener);
      stageHost.overlayController.getOverlay().onVisibleChange.remove(this.visibilityListener);
      DisplayObjectContainer finger = this.fingerSprite;
      if (finger != null) {
         stage.removeChild(finger);
         this.fingerSprite = null;
      }

      DisplayObject label = this.hintLabel;
      if (label != null) {
         // The label is removed from its current parent, which activate set to the landscape view.
         label.parent.removeChild(label);
         this.hintLabel = null;
      }

      this.completionSignal.dispatch(null);
   }

   private void onMomentChanged(Event event) {
      this.updateVisibility();
   }

   private void onAfterLayout(Event event) {
      this.positionHint();
   }

   private void onTemperatureResize(Event event) {
      this.positionHint();
   }

   private void onExpandableChanged(Event event) {
      this.updateVisibility();
   }

   private void onInspectorAction(Event event) {
      this.finish();
   }

   private void onStageResize(Event event) {
      this.positionHint();
   }

   private void onVisibilityChanged(Event event) {
      this.updateVisibility();
   }

   private void positionHint() {
      // No work is done while the finger is hidden or while the indicator has no parent to convert
      // coordinates through.
      if (!this.fingerSprite.isVisible()) {
         return;
      }

      if (this.temperatureIndicator.parent == null) {
         return;
      }

      StageHost stageHost = this.host.getStageHost();
      GlStage stage = stageHost.getStage();
      LandscapeView view = stageHost.getLandscapeView();
      float uiScale = stage.getUiManager().getScale();
      this.temperatureIndicator.validate();
      // Targets the indicator's bottom centre plus 2 UI units. For example, x=100, width=40, y=20,
      // height=30 and uiScale=2 give (120, 54) in the parent's coordinates. That point is then
      // converted to global coordinates and into the finger's parent space.
      TouchPoint point = new TouchPoint(this.temperatureIndicator.getX() + this.temperatureIndicator.getWidth() / 2.0F,
              this.temperatureIndicator.getY() + this.temperatureIndicator.getHeight() + uiScale * 2.0F);
      this.temperatureIndicator.parent.localToGlobal(point, point);
      this.fingerSprite.parent.globalToLocal(point, point);
      this.fingerSprite.setX(point.x);
      this.fingerSprite.setY(point.y);
      // Apply, set the new max width, invalidate, then apply again, so that getWidth reflects the
      // new limit before centring.
      this.hintLabel.apply();
      // Max width is min(stage width - 10*scale, 300*scale). For example, a 400-wide stage at
      // scale 2 gives min(380, 600) = 380.
      this.hintLabel.getSkin().setMaxWidth(Math.min(stage.getWidth() - 10.0F * uiScale, 300.0F * uiScale));
      this.hintLabel.invalidate();
      this.hintLabel.apply();
      int labelX = (int)(stage.getWidth() / 2 - this.hintLabel.getWidth() / 2.0F);
      // For example, a header height of 60 at scale 2 gives (int)(60+50) + 100 = 210.
      int labelY = (int)((int)(view.getHeader().getHeight() + 25.0F * uiScale) + uiScale * 50.0F);
      this.hintLabel.setX(labelX);
      this.hintLabel.setY(labelY);
   }

   private void activate() {
      StageHost stageHost = this.host.getStageHost();
      LandscapeView view = stageHost.getLandscapeView();
      GlStage stage = stageHost.getStage();
      UiManager uiManager = stage.getUiManager();
      float uiScale = uiManager.getScale();
      // The finger's scale combines the tutorial scale with the UI manager's scale.
      this.scale = TutorialUtils.getScale();
      if (this.temperatureIndicator == null) {
         Logger.warn("Temperature indicator not found, \"Touch Inspector\" tutorial skipped");
      } else {
         this.fingerSprite = this.host.assets.createSprite("finger");
         // The pivot at (72, 0) makes the set position refer to a point 72 units along the
         // sprite's top edge.
         this.fingerSprite.setPivotX(72.0F);
         this.fingerSprite.setPivotY(0.0F);
         this.fingerSprite.setScaleX(this.scale * uiScale);
         this.fingerSprite.setScaleY(this.scale * uiScale);
         stage.addChild(this.fingerSprite);
         UiComponent label = new UiComponent();
         label.setStyleName("alpha");
         label.setColorName("color");
         label.setEnabled(false);
         label.textColor = WeatherStyle.Companion.getTextColor();
         label.setHudReadConflict(view.getHudReadConflict());
         this.hintLabel = label;
         view.addChild(label);
         String text = FeatureFlags.get("Tap the temperature to reveal weather information");
         this.hintLabel.setText(text);
         stage.onResize.add(this.stageResizeListener);
         this.positionHint();
         view.getOnAfterLayout().add(this.afterLayoutListener);
         this.temperatureIndicator.onResize.add(this.temperatureResizeListener);
         this.temperatureIndicator.onExpandableChange.add(this.expandableListener);
         stageHost.overlayController.getOverlay().onVisibleChange.add(this.visibilityListener);
         // Sets the initial shown or hidden state now that every listener is attached.
         this.updateVisibility();
      }
   }

   private void updateVisibility() {
      // Events can arrive before activate creates the sprite; until then this returns without
      // doing anything.
      if (this.fingerSprite == null) {
         return;
      }

      Moment moment = this.host.getModel().getTimeModel().moment;
      StageHost stageHost = this.host.getStageHost();
      LandscapeView view = stageHost.getLandscapeView();
      UiControl overlay = stageHost.overlayController.getOverlay();
      InspectorFolder folder = view.getInspectorFolderController().getInspectorFolder();
      boolean visible;
      if (this.temperatureIndicator.isExpandable() && !folder.isOpen() && moment.isLive() && !overlay.isVisible()) {
         visible = true;
      } else {
         visible = false;
      }

      // Returns early when nothing changed, so positioning, the timer and the alpha are only
      // touched on a real switch.
      if (this.fingerSprite.isVisible() == visible) {
         return;
      }

      this.fingerSprite.setVisible(visible);
      this.hintLabel.setVisible(visible);
      this.positionHint();
      // The pulse runs only while the hint is shown, and the alpha is reset to 1 when the hint
      // hides.
      this.timer.setRunning(visible);
      if (!visible) {
         this.inspectorFolder.setAlpha(1.0F);
      }
   }

   public void stop() {
      this.detach();
   }

   public void start() {
      // started records the first call so that a repeat call can be logged as an error.
      if (this.started) {
         Logger.error("TutorialInspectorTouchController.start() for the second time");
      }

      this.started = true;
      Analytics.logEvent("tut_inspector_touch_start", null);
      LandscapeView view = this.host.getStageHost().getLandscapeView();
      this.temperatureIndicator = view.getInspectorFolderController().getTemperatureIndicator();
      // Without an indicator nothing is attached and the timer stays null. detach then returns
      // early, and completionSignal is never dispatched.
      if (this.temperatureIndicator != null) {
         this.host.getModel().getTimeModel().moment.onChange.add(this.momentListener);
         this.inspectorFolder = view.getInspectorFolderController().getInspectorFolder();
         this.inspectorFolder.onAction.add(this.inspectorActionListener);
         // A short 16 ms delay; its ticks drive the alpha pulse in timerListener.
         this.timer = new DelayTimer(16L);
         this.timer.onTick.add(this.timerListener);
         this.timer.start();
         this.activate();
      }
   }
}
