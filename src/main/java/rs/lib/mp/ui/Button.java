package rs.lib.mp.ui;

import rs.lib.mp.event.Signal;
import rs.lib.mp.gl.ui.UiControl;
import rs.lib.mp.pixi.FloatRect;

import timer.DelayTimer;

/**
 * A callout button that points at a target control: once opened it shows under the target's
 * rectangle and ends once, telling {@link #onFinish}, with its {@link #state}: {@link #STATE_HIDDEN}
 * when hidden (the target was used), {@link #STATE_CLICKED} when tapped itself,
 * {@link #STATE_TIMEOUT} when its time ran out.
 */
public class Button extends rs.lib.mp.gl.ui.Button {
   public static final int STATE_OPEN = 0;
   public static final int STATE_HIDDEN = 1;
   public static final int STATE_CLICKED = 2;
   public static final int STATE_TIMEOUT = 3;

   public final Signal<Object> onFinish = new Signal<>();
   /** -1 until opened, then one of the STATE_ values. */
   public int state = -1;
   private long timeout;
   private UiControl target;
   private DelayTimer timer;

   /** How long the button stays open, in ms; 0 for as long as it takes. */
   public void setTimeout(long timeout) {
      this.timeout = timeout;
   }

   /** The control that the button points at; the button shows only while the target does. */
   public void setTarget(UiControl target) {
      this.target = target;
   }

   public void open() {
      // Opening while already open does nothing. An ended button can be opened again.
      if (state == STATE_OPEN) {
         return;
      }

      state = STATE_OPEN;
      // Shown only while the target is; with no target it always shows.
      setVisible(target == null || target.isVisible());
      // With a timeout of 0, no timer is made and the button stays open until hidden or tapped.
      if (timeout > 0) {
         timer = new DelayTimer(timeout, 1);
         // The timer's tick ends the button as timed out.
         timer.onTick.add(event -> end(STATE_TIMEOUT));
         timer.start();
      }
   }

   /** Ends the open button as hidden. */
   public void hide() {
      end(STATE_HIDDEN);
   }

   @Override
   protected void onClick() {
      end(STATE_CLICKED);
   }

   /** Centres the button under the target's rectangle, given in the button's parent's coordinates. */
   public void setTargetRect(FloatRect rect) {
      // Validated first, so getWidth is the laid-out width. With rect x 100, width 50 and a button
      // width of 30, x is 100 + 25 - 15 = 110, and y is the rect's bottom.
      validate();
      setX(rect.getX() + rect.getWidth() / 2f - getWidth() / 2f);
      setY(rect.getY() + rect.getHeight());
      if (state == STATE_OPEN) {
         setVisible(target == null || target.isVisible());
      }
   }

   private void end(int value) {
      // Ends only an open button, so onFinish is told once per opening.
      if (state != STATE_OPEN) {
         return;
      }

      // The state is set before the dispatch, so listeners read why the button ended.
      state = value;
      stopTimer();
      setVisible(false);
      onFinish.dispatch(null);
   }

   private void stopTimer() {
      if (timer != null) {
         timer.dispose();
         timer = null;
      }
   }

   @Override
   protected void doDispose() {
      // The timer is stopped, so it cannot end a disposed button.
      stopTimer();
      super.doDispose();
   }
}
