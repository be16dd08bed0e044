package rs.lib.mp.gl.ui;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.pixi.GlStage;
import rs.lib.mp.pixi.RsMotionEvent;
import rs.lib.mp.pixi.TouchPoint;

/**
 * The base of the GL user interface controls: a size of its own (or one its layout gives it), a
 * touch area at least {@link #minTouchWidth} x {@link #minTouchHeight}, the pressed, hit, focused
 * and disabled states, and the skin that shows them, picked from the default and focused skins
 * and drawn under the control's children. The theme of the stage's UiManager styles the control
 * when it is initialized.
 */
public class UiControl extends DisplayObjectContainer {
    /** The alpha of a disabled control's skin. */
    public static final float DISABLED_ALPHA = 0.4f;

    public final Signal<Event> onResize = new Signal<>();
    public final Signal<Event> onVisibleChange = new Signal<>();
    public final Signal<Event> onAddedToStage = new Signal<>();
    /** Told when the control is pressed down. */
    public final Signal<Event> onPress = new Signal<>();

    /**
     * At 0, the touch area is the control's own size.
     */
    public float minTouchWidth;
    public float minTouchHeight;
    /** Whether the control is one to press, like a button; a hint for the controls that take touches. */
    public boolean buttonMode = true;
    /** The colour the control's content takes while it is focused. */
    public int focusedColor = 0xffffff;

    /**
     * True from the start, so the first layout does everything.
     */
    protected boolean isAllInvalid = true;
    protected boolean isSizeInvalid = true;

    private float width;
    private float height;
    private boolean explicitWidth;
    private boolean explicitHeight;
    private boolean styled;
    private boolean pressed;
    private boolean hit;
    private boolean focused;
    private boolean focusable;
    private boolean disabled;
    private float targetAlpha = 1f;
    private HudReadConflict hudReadConflict;
    private DisplayObject defaultSkin;
    private DisplayObject focusedSkin;
    private DisplayObject skin;
    private final TouchPoint touch = new TouchPoint();

    public UiControl() {
        setInteractive(true);
        // Queues the first layout.
        invalidate();
    }

    /** A change of children changes the layout. */
    @Override
    public void addChildAt(DisplayObject child, int index) {
        super.addChildAt(child, index);
        // The overrides invalidate; updateSkin calls super's versions so that placing the skin
        // does not re-queue the control from inside its own layout.
        invalidate();
    }

    @Override
    public void removeChild(DisplayObject child) {
        super.removeChild(child);
        invalidate();
    }

    // ----- life

    /** Styles the control through the stage's theme, then runs {@link #doInit}; once. */
    @Override
    public void init() {
        // Styling comes before super.init, so doInit sees the themed control.
        if (isInited()) return;
        applyStyle();
        super.init();
    }

    private void applyStyle() {
        GlStage stage = getStage();
        // Styled once per control. If init runs off stage, styling waits for the stage add and
        // comes after doInit.
        if (styled || stage == null) return;
        styled = true;
        stage.getUiManager().initControl(this);
    }

    @Override
    protected void doStageAdded() {
        applyStyle();
        onAddedToStage.dispatch(null);
    }

    public boolean isInitialized() {
        return isInited();
    }

    public GlStage requireStage() {
        GlStage stage = getStage();
        if (stage == null) throw new IllegalStateException("Not on a stage: " + this);
        return stage;
    }

    // ----- size

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public void setWidth(float value) {
        // The explicit flags are never cleared here. Once a width is set, layout stops sizing it.
        explicitWidth = true;
        setSizeInternal(value, height, true);
    }

    public void setHeight(float value) {
        explicitHeight = true;
        setSizeInternal(width, value, true);
    }

    public void setSize(float width, float height) {
        explicitWidth = true;
        explicitHeight = true;
        setSizeInternal(width, height, true);
    }

    /** Whether the width, or the height, was set from outside rather than taken from the layout. */
    public boolean isExplicitWidth() {
        return explicitWidth;
    }

    public boolean isExplicitHeight() {
        return explicitHeight;
    }

    /** Sets the size the control takes by itself; resize listeners are told when asked. */
    public void setSizeInternal(float width, float height, boolean dispatch) {
        // Exact equality: an unchanged size neither invalidates nor dispatches.
        if (this.width == width && this.height == height) return;
        this.width = width;
        this.height = height;
        isSizeInvalid = true;
        invalidate();
        // the parent's layout places this control by its size
        if (parent instanceof UiControl && !parent.isInvalid()) parent.invalidate();
        // With dispatch false, a caller can resize without telling listeners.
        if (dispatch) onResize.dispatch(null);
    }

    // ----- validation

    public void invalidateAll() {
        isAllInvalid = true;
        invalidate();
    }

    public void invalidateSkin() {
        invalidate();
    }

    /** Lays the control out now, if it is out of date. */
    public void apply() {
        validate();
    }

    @Override
    public void layout() {
        // doLayout runs before updateSkin, so the skin is sized to the final size.
        doLayout();
        updateSkin();
        isAllInvalid = false;
        isSizeInvalid = false;
    }

    // ----- skin

    public DisplayObject getDefaultSkin() {
        return defaultSkin;
    }

    public void setDefaultSkin(DisplayObject value) {
        defaultSkin = value;
        invalidate();
    }

    public DisplayObject getFocusedSkin() {
        return focusedSkin;
    }

    public void setFocusedSkin(DisplayObject value) {
        focusedSkin = value;
        invalidate();
    }

    /** The skin shown now. */
    public DisplayObject getSkin() {
        return skin;
    }

    /** The skin for the current state: the focused one while focused, else the default one. */
    protected DisplayObject doPickSkin() {
        return focused && focusedSkin != null ? focusedSkin : defaultSkin;
    }

    /** Puts the picked skin under the children, sized to the control, showing the state. */
    protected void updateSkin() {
        DisplayObject next = doPickSkin();
        if (next != skin) {
            // super.removeChild is used so removing the skin does not invalidate the control
            // during layout. The skin is removed only while it is still a child here.
            if (skin != null && skin.parent == this) super.removeChild(skin);
            skin = next;
            // Index 0 keeps the skin under the children.
            if (skin != null) super.addChildAt(skin, 0);
        }
        if (skin == null) return;
        DisplayUtil.INSTANCE.setSize(skin, width, height);
        // Only the skin dims when disabled; children keep their alpha.
        skin.setAlpha(disabled ? DISABLED_ALPHA : 1f);
        if (skin instanceof Pressable) ((Pressable) skin).setPressed(pressed);
    }

    // ----- state

    public boolean isPressed() {
        return pressed;
    }

    public void setPressed(boolean value) {
        if (pressed == value) return;
        pressed = value;
        invalidateSkin();
        // onPress fires on press only, never on release.
        if (value) onPress.dispatch(null);
    }

    /** Whether the finger that pressed the control is still over it. */
    public boolean isHit() {
        return hit;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean value) {
        if (focused == value) return;
        focused = value;
        invalidateSkin();
    }

    public boolean isFocusable() {
        return focusable;
    }

    public void setFocusable(boolean value) {
        focusable = value;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean value) {
        if (disabled == value) return;
        disabled = value;
        // Disabling releases a press first, so no pressed skin remains.
        if (value) setPressed(false);
        invalidateSkin();
    }

    public float getTargetAlpha() {
        return targetAlpha;
    }

    /** The alpha the control shows at; at 0 it is hidden, above 0 shown. */
    public void setTargetAlpha(float value) {
        targetAlpha = value;
        setAlpha(value);
        // Visibility follows the alpha; setVisible dispatches only on a change.
        setVisible(value > 0);
    }

    public HudReadConflict getHudReadConflict() {
        return hudReadConflict;
    }

    public void setHudReadConflict(HudReadConflict value) {
        hudReadConflict = value;
        invalidate();
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible == isVisible()) return;
        super.setVisible(visible);
        onVisibleChange.dispatch(null);
    }

    // ----- touch

    @Override
    public boolean wantHitTest() {
        return true;
    }

    /** A point inside the control, its touch area widened to the minimum touch size about its centre. */
    @Override
    public boolean hitTest(float localX, float localY) {
        // A hit rect wins, and the minimum touch size is then ignored.
        if (getHitRect() != null) return super.hitTest(localX, localY);
        float w = Math.max(width, minTouchWidth);
        float h = Math.max(height, minTouchHeight);
        // The widened area is centred: width 20 with a minimum of 44 gives w 44 and left -12, so x
        // runs from -12 to 32.
        float left = (width - w) / 2;
        float top = (height - h) / 2;
        // Half-open: the right and bottom edges miss.
        return localX >= left && localX < left + w && localY >= top && localY < top + h;
    }

    /** Follows whether the finger is over the control; a drag lets a pressed control go ({@link #dragged}). */
    @Override
    protected void doMotion(RsMotionEvent e) {
        touch.x = e.x;
        touch.y = e.y;
        // Converted in place, reusing one point.
        globalToLocal(touch, touch);
        // The hit state updates even while disabled.
        hit = hitTest(touch.x, touch.y);
        if (disabled) return;
        // A drag releases the press, so a later UP finds it unpressed and gives no click.
        if (e.action == RsMotionEvent.MOVE && pressed && e.isDragged()) {
            setPressed(false);
            dragged();
        }
    }

    /** The touch became a drag, so it is no longer a click. */
    protected void dragged() {
    }

    /** A tap on the enabled control. */
    protected void doClick() {
    }

    public Signal<Event> getOnAddedToStage() {
        return onAddedToStage;
    }

    /** Sets the skin that the control shows when nothing else is picked: its default skin. */
    public void setSkin(DisplayObject value) {
        setDefaultSkin(value);
    }
}
