package yo.lib.gl.ui;

import rs.lib.mp.gl.ui.HudReadConflict;
import rs.lib.mp.gl.ui.UiContainer;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.TouchPoint;
import rs.lib.mp.time.Moment;

/**
 * The moment's time at the HUD's left, in its {@link TimeLabel}. Over a part of the landscape where
 * the HUD is hard to read (below the HUD read conflict's y) it shows its background skin; elsewhere
 * its transparent skin, when it has one.
 */
public class TimeIndicator extends UiContainer {
    private final TimeLabel timeLabel;
    private DisplayObject transparentSkin;
    /**
     * Reused on every check to spare an allocation.
     */
    private final TouchPoint point = new TouchPoint();

    public TimeIndicator(Moment moment) {
        name = "timeIndicator";
        timeLabel = new TimeLabel(moment);
        addChild(timeLabel);
    }

    public TimeLabel getTimeLabel() {
        return timeLabel;
    }

    /** The skin shown where the HUD reads well; null to show the background skin always. */
    public void setTransparentSkin(DisplayObject value) {
        transparentSkin = value;
        invalidateSkin();
    }

    @Override
    protected DisplayObject doPickSkin() {
        if (transparentSkin != null && !isOverConflict()) return transparentSkin;
        return super.doPickSkin();
    }

    /** Whether the indicator's bottom lies below the stage y where the HUD conflicts with the landscape. */
    private boolean isOverConflict() {
        HudReadConflict conflict = getHudReadConflict();
        // A conflict y of -1 means no conflict line, so the transparent skin stays.
        if (conflict == null || conflict.getConflictY() == -1) return false;
        point.x = 0;
        // The indicator's bottom-left corner, taken into stage coordinates next.
        point.y = getHeight();
        localToGlobal(point, point);
        return point.y > conflict.getConflictY();
    }

    /** The label inside a small padding. */
    @Override
    protected void doLayout() {
        // The label is measured before its size is used.
        timeLabel.validate();
        // The padding is 4 times the UI scale, or plain 4 off stage. At scale 2, a label 100 wide
        // makes the indicator 116 wide.
        float pad = getStage() != null ? 4f * getStage().getUiManager().getScale() : 4f;
        timeLabel.setX(pad);
        timeLabel.setY(pad);
        setSizeInternal(timeLabel.getWidth() + 2 * pad, timeLabel.getHeight() + 2 * pad, true);
    }
}
