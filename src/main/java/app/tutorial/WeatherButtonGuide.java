/*
 * Points the user to the report-weather button. It highlights that view's skin and places a "Fix
 * Weather" Button with a 10 s timeout over the view's on-screen rectangle. showGuide finishes at
 * once if the feature was already seen; otherwise it queues addButton. A layout listener keeps the
 * button's target rectangle current, and a press on the target hides the button. A stage-wide
 * touch listener records that the user interacted. When the button finishes, reportListener
 * decides from its state whether to mark the feature seen, then finishes the guide. onEnd queues
 * removeButton, which undoes every subscription and the highlight.
 */
package app.tutorial;

import platform.Analytics;

import app.hud.LandscapeView;
import app.hud.ReportWeatherButton;

import locale.FeatureFlags;

import core.AppContext;

import guide.BaseGuide;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.PaletteSkin;
import rs.lib.mp.gl.ui.UiComponent;
import rs.lib.mp.pixi.FloatRect;
import rs.lib.mp.pixi.TouchPoint;
import rs.lib.mp.ui.Button;

import kotlin.Unit;

import yo.lib.mp.model.options.GeneralOptions;

public class WeatherButtonGuide extends TutorialGuide {
   private EventListener<Event> hideListener = new EventListener<Event>() {
      @Override
      public void onEvent(Event event) {
         // Pressing the target view hides the guide button.
         WeatherButtonGuide.this.weatherButton.hide();
      }
   };
   private EventListener reportListener = new EventListener() {
      private Unit handleResult(boolean confirmed) {
         if (confirmed) {
            GeneralOptions.markFeatureSeen("reportWeatherButton");
         }

         BaseGuide guide = WeatherButtonGuide.this;
         // The finish call is skipped when the guide is not in the started state.
         if (guide.isStarted) {
            guide.finish();
         }

         return null;
      }

      @Override
      public void onEvent(Object value) {
         boolean confirmed;
         // State 2 confirms regardless of input. State 1 confirms only if a touch was recorded.
         // Any other state gives false.
         if (WeatherButtonGuide.this.weatherButton.state == 2 || WeatherButtonGuide.this.weatherButton.state == 1 && WeatherButtonGuide.this.interactionDone) {
            confirmed = true;
         } else {
            confirmed = false;
         }

         final boolean result = confirmed;
         // The decision is copied into a final local so the lambda can use it on the app thread
         // controller.
         AppContext.getInstance().getThreadController().execute(() -> this.handleResult(result));
      }
   };
   private EventListener<Event> layoutListener;
   private EventListener<Event> interactionListener;
   private Button weatherButton;
   private TouchPoint buttonPosition;
   private boolean interactionDone;

   public WeatherButtonGuide(TutorialHost host) {
      super(host);
      this.layoutListener = new EventListener<Event>() {
         @Override
         public void onEvent(Event event) {
            ReportWeatherButton view = WeatherButtonGuide.this.getWeatherView();
            FloatRect rect = WeatherButtonGuide.this.computeButtonRect(view);
            // The rectangle is only applied while the button is attached to a stage.
            if (WeatherButtonGuide.this.weatherButton.getStage() != null) {
               WeatherButtonGuide.this.weatherButton.setTargetRect(rect);
            }
         }
      };
      this.interactionListener = new EventListener<Event>() {
         @Override
         public void onEvent(Event event) {
            // Any touch on the stage sets the flag, and nothing in this class clears it after
            // construction.
            WeatherButtonGuide.this.interactionDone = true;
         }
      };
      // A single TouchPoint is reused and overwritten on each computeButtonRect call.
      this.buttonPosition = new TouchPoint();
      this.interactionDone = false;
   }

   private FloatRect computeButtonRect(UiComponent component) {
      TouchPoint point = this.buttonPosition;
      point.x = 0.0F;
      point.y = 0.0F;
      // Converts the component's local origin to global coordinates.
      component.localToGlobal(point, point);
      FloatRect rect = new FloatRect(this.buttonPosition.x, this.buttonPosition.y, component.getWidth(), component.getHeight());
      // A rectangle wholly off the left edge is moved to x = -width. For example, x=-50 and
      // width=40 give a right edge of -10, so x becomes -40.
      if (rect.getX() + rect.getWidth() < 0.0F) {
         rect.setX(0.0F - rect.getWidth());
      }

      // Likewise a rectangle wholly off the top edge is moved to sit just past it, at y = -height.
      if (rect.getY() + rect.getHeight() < 0.0F) {
         rect.setY(0.0F - rect.getHeight());
      }

      return rect;
   }

   private ReportWeatherButton getWeatherView() {
      return this.getView().getReportWeatherButton();
   }

   private void onGuideStart() {
      // The queued start may run after the guide has already finished, so it does nothing in that
      // case.
      if (this.isFinished) {
         return;
      }

      this.addButton();
   }

   @Override
   protected void onEnd() {
      // Removes the button through a queued call after the base end runs.
      super.onEnd();
      this.getLifecycle().getThreadController().enqueue(() -> this.onGuideStop());
   }

   @Override
   protected void showGuide() {
      Analytics.logEvent("ugc_weather_button_guide_launch", null);
      if (GeneralOptions.wasFeatureSeen("reportWeatherButton")) {
         this.finish();
      } else {
         this.getLifecycle().getThreadController().enqueue(() -> this.onGuideStart());
      }
   }

   private void onGuideStop() {
      this.removeButton();
   }

   private void addButton() {
      LandscapeView view = this.getView();
      UiComponent target = this.getWeatherView();
      ((PaletteSkin)target.getDefaultSkin()).startHighlight();
      this.weatherButton = new Button();
      // addOnce makes the report listener fire at most once per button.
      this.weatherButton.onFinish.addOnce(this.reportListener);
      this.weatherButton.setText(FeatureFlags.get("Fix Weather"));
      this.weatherButton.setTimeout(10000L);
      this.weatherButton.setTarget(target);
      this.weatherButton.open();
      view.addChild(this.weatherButton);
      FloatRect rect = this.computeButtonRect(target);
      this.weatherButton.setTargetRect(rect);
      // The hide, layout and touch listeners added here are removed one by one in removeButton.
      target.onPress.add(this.hideListener);
      view.getOnAfterLayout().add(this.layoutListener);
      view.getStage().getInteractionManager().getOnTouch().add(this.interactionListener);
   }

   private void removeButton() {
      // A null button means addButton never ran, for example when the feature was already seen, so
      // there is nothing to undo.
      if (this.weatherButton != null) {
         LandscapeView view = this.getView();
         UiComponent target = this.getWeatherView();
         target.onPress.remove(this.hideListener);
         ((PaletteSkin)target.getDefaultSkin()).stopHighlight();
         view.getOnAfterLayout().remove(this.layoutListener);
         view.getStage().getInteractionManager().getOnTouch().remove(this.interactionListener);
         this.weatherButton.onFinish.remove(this.reportListener);
         this.weatherButton.dispose();
      }
   }
}
