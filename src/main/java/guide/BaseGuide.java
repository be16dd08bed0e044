package guide;

import app.hud.LandscapeView;
import app.settings.BaseWindow;
import app.tutorial.TutorialHost;

import rs.lib.mp.event.Signal;

/**
 * A guide: a hint that the window shows until the guide is finished. It lives on the main thread,
 * follows the window's life (resumed, paused) and does its view work on the window's thread
 * ({@link #getLifecycle()}). Its hooks: {@link #onReset} and {@link #onBegin} when it starts,
 * {@link #onResume} and {@link #onStop} with the window, {@link #onEnd} when it ends (finished,
 * or dropped with the window), to undo what it showed.
 */
public abstract class BaseGuide {
   protected final TutorialHost host;
   public boolean isStarted;
   public boolean isFinished;
   /** Dispatched once the guide has finished. */
   public final Signal<Object> onFinish = new Signal<>();

   public BaseGuide(TutorialHost host) {
      this.host = host;
   }

   /** The window whose life the guide follows, with its thread. */
   public BaseWindow getLifecycle() {
      return host.getWindow();
   }

   /** The window's HUD view. */
   public LandscapeView getView() {
      return host.getView();
   }

   /** Starts the guide once; a guide started while the window is shown is resumed at once. */
   public void start() {
      // A finished guide never starts again, and a running one is not restarted.
      if (isStarted || isFinished) {
         return;
      }

      // Set before the hooks, so a finish from onBegin ends the guide and calls onEnd.
      isStarted = true;
      onReset();
      onBegin();
      // onBegin may have finished the guide, clearing isStarted; then it is not resumed.
      if (isStarted && !getLifecycle().isPaused()) {
         onResume();
      }
   }

   public void resume() {
      if (isStarted) {
         onResume();
      }
   }

   public void pause() {
      if (isStarted) {
         onStop();
      }
   }

   /** The guide has done its job: it ends and tells {@link #onFinish}. */
   public void finish() {
      if (isFinished) {
         return;
      }

      isFinished = true;
      // onEnd only for a running guide; one finished before it started gets no onEnd but still
      // dispatches onFinish.
      if (isStarted) {
         isStarted = false;
         onEnd();
      }

      onFinish.dispatch(null);
   }

   /** Ends a running guide without finishing it, as the window goes. */
   public void dispose() {
      // A guide not running has nothing to undo.
      if (!isStarted) {
         return;
      }

      // Unlike finish, onStop comes first and onFinish is not dispatched; isFinished stays false,
      // so start can run the guide again.
      isStarted = false;
      onStop();
      onEnd();
   }

   /** Clears what a former run left, before {@link #onBegin}. */
   protected void onReset() {
   }

   /** The guide starts: it shows its hint, or finishes at once when there is nothing to show. */
   protected abstract void onBegin();

   /** The guide ends: it takes its hint and its listeners away. */
   protected void onEnd() {
   }

   /** The window came to the foreground while the guide runs. */
   protected void onResume() {
   }

   /** The window left the foreground while the guide runs. */
   protected void onStop() {
   }
}
