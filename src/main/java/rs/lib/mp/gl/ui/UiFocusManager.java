/*
 * Moves keyboard focus among controls and clicks the focused one. handleKeyEvent acts only on key
 * down. The centre or enter key clicks the focused control if it is enabled. An arrow key first
 * collects the visible, focusable, enabled controls by a depth-first walk of the stage. It then
 * focuses the one ahead of the current control with the lowest score. setFocused keeps each
 * control's own focused flag in step with the field.
 */
package rs.lib.mp.gl.ui;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.GlStage;
import rs.lib.mp.pixi.KeyEvent;
import rs.lib.mp.pixi.TouchPoint;

/**
 * Keyboard focus among the stage's visible, enabled, focusable controls: the arrow keys move it
 * to the nearest control in their direction, and the centre or enter key clicks the focused one.
 */
public class UiFocusManager {
    private final GlStage stage;
    private UiControl focused;

    public UiFocusManager(GlStage stage) {
        this.stage = stage;
    }

    public UiControl getFocused() {
        return focused;
    }

    public void setFocused(UiControl control) {
        // Returns early for the same control, so its flag is not cleared and set again.
        if (focused == control) return;
        if (focused != null) focused.setFocused(false);
        focused = control;
        if (control != null) control.setFocused(true);
    }

    /** Handles a key down; true when it moved the focus or clicked. */
    public boolean handleKeyEvent(KeyEvent e) {
        if (e.action != KeyEvent.ACTION_DOWN) return false;
        int code = e.keyCode;
        if (code == android.view.KeyEvent.KEYCODE_DPAD_CENTER || code == android.view.KeyEvent.KEYCODE_ENTER) {
            if (focused == null || focused.isDisabled()) return false;
            focused.doClick();
            return true;
        }
        int dx = code == android.view.KeyEvent.KEYCODE_DPAD_LEFT ? -1 : code == android.view.KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : 0;
        int dy = code == android.view.KeyEvent.KEYCODE_DPAD_UP ? -1 : code == android.view.KeyEvent.KEYCODE_DPAD_DOWN ? 1 : 0;
        if (dx == 0 && dy == 0) return false;
        List<UiControl> candidates = new ArrayList<>();
        collect(stage, candidates);
        if (candidates.isEmpty()) return false;
        // With no focus, or a focus that is no longer among the candidates, the first control in
        // walk order takes the focus and the key counts as handled.
        if (focused == null || !candidates.contains(focused)) {
            setFocused(candidates.get(0));
            return true;
        }
        float[] from = centre(focused);
        UiControl best = null;
        float bestDistance = Float.MAX_VALUE;
        for (UiControl c : candidates) {
            if (c == focused) continue;
            float[] to = centre(c);
            // For the right key from centre (100, 50), a control at (160, 80) has along 60, across
            // 30 and score 120, while one at (200, 50) scores 100 and wins. Centres that are not
            // ahead (along <= 0) are skipped.
            float along = (to[0] - from[0]) * dx + (to[1] - from[1]) * dy;
            if (along <= 0) continue;
            float across = dx != 0 ? Math.abs(to[1] - from[1]) : Math.abs(to[0] - from[0]);
            float distance = along + 2 * across;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = c;
            }
        }
        if (best == null) return false;
        setFocused(best);
        return true;
    }

    private static void collect(DisplayObjectContainer container, List<UiControl> out) {
        for (DisplayObject child : container.getChildren()) {
            // A hidden child is skipped together with its whole subtree.
            if (!child.isVisible()) continue;
            if (child instanceof UiControl && ((UiControl) child).isFocusable() && !((UiControl) child).isDisabled()) out.add((UiControl) child);
            if (child instanceof DisplayObjectContainer) collect((DisplayObjectContainer) child, out);
        }
    }

    private float[] centre(UiControl c) {
        stage.updateTransform();
        TouchPoint p = c.localToGlobal(new TouchPoint(c.getWidth() / 2, c.getHeight() / 2));
        return new float[]{p.x, p.y};
    }
}
