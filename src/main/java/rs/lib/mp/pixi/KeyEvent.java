package rs.lib.mp.pixi;

import rs.lib.mp.event.Event;

/** A key on the stage, with android.view.KeyEvent's action and key code. */
public class KeyEvent extends Event {
    /**
     * The same value as Android's, so platform codes compare directly.
     */
    public static final int ACTION_DOWN = android.view.KeyEvent.ACTION_DOWN;

    public final int action;
    public final int keyCode;

    public KeyEvent(int action, int keyCode) {
        super("key");
        this.action = action;
        this.keyCode = keyCode;
    }

    public int getKeyCode() {
        return keyCode;
    }
}
