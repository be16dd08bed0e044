/*
 * Draws the time bar's cursor from a body, a dot and a glow that are handed in through setters and
 * placed in an inner container. updateView runs when the cursor is added to the stage, when focus
 * changes and when the live flag changes. It clears and refills the container, centres the dot on
 * the body, reapplies colours and sizes the component to the body. doLayout puts the pivot at the
 * body's centre, so the cursor's position marks its middle. Body and dot, and the glow when
 * FeatureCheck.isSmall() is true, must be set before the cursor reaches the stage, because
 * updateView uses them directly.
 */
package yo.lib.gl.ui.timeBar;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.gl.ui.UiComponent;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.pixi.TextureBitmap;
import app.util.FeatureCheck;

public class TimeBarCursor extends UiComponent {
    /**
     * The host is told through afterCursorFocused whenever focus changes.
     */
    private TimeBar myHost;

    /**
     * The live flag picks the dot's colour in updateColor; myAlphaPhase is the alpha applied
     * there, and a value of 0 also hides the cursor.
     */
    private boolean myIsLive = false;
    private float myAlphaPhase = 1;
    private DisplayObject myBody;
    private DisplayObject myDot;
    private DisplayObject myGlow;
    private DisplayObject myShadow;
    private DisplayObjectContainer myContainer;

    public TimeBarCursor(TimeBar host) {
        myHost = host;
        name = "cursor";
        // Parts go into this inner container so updateView can clear and refill them without
        // touching the cursor's other children.
        myContainer = new DisplayObjectContainer();
        this.addChild(myContainer);
    }

    /**
     * Tints the cursor with the scheme's minorColor and applies the alpha phase. In small mode the
     * body and glow then take a colour that depends on focus, replacing the body tint set just
     * before.
     */
    private void updateColor() {
        UiManager manager = getStage().getUiManager();
        int color = manager.getColor("minorColor");
        this.setColor(color);
        this.setAlpha(myAlphaPhase);
        if (myIsLive) {
            myDot.setColor(0x70A7C3);
            myBody.setColor(color);
        }
        else {
            myDot.setColor(color);
            myBody.setColor(color);
        }

        if (FeatureCheck.isSmall()) {
            int glowColor = 0xA9E6FF;
            if (!isFocused()) {
                glowColor = 0xFFFFFF;
            }
            myBody.setColor(glowColor);
            myGlow.setColor(glowColor);
        }
    }

    /**
     * The dot is scaled to 60% of the body's scale and centred on it. For example, a 20 px body
     * and a 12 px dot give the dot x = 10 - 6 = 4.
     */
    private void updateView() {
        float scale = getStage().getUiManager().getScale();
        myContainer.removeChildren();
        myDot.setScaleX(myBody.getScaleX() * 0.6F);
        myDot.setScaleY(myBody.getScaleY() * 0.6F);

        float w = DisplayUtil.INSTANCE.getWidth(myBody);
        float h = DisplayUtil.INSTANCE.getHeight(myBody);

        myDot.setX(w / 2 - DisplayUtil.INSTANCE.getWidth(myDot) / 2);
        myDot.setY(h / 2 - DisplayUtil.INSTANCE.getHeight(myDot) / 2);

        // In small mode the glow is added first so it draws beneath the body; otherwise the dot is
        // added after the body so it draws on top.
        if (FeatureCheck.isSmall()) {
            if (myIsLive) {
                myContainer.addChild(myGlow);
                myContainer.addChild(myBody);
            }
            else {
                myContainer.addChild(myGlow);
                myContainer.addChild(myBody);
            }
        }
        else {
            myContainer.addChild(myBody);
            myContainer.addChild(myDot);
        }
        updateColor();
        // The component's size follows the body so that layout and the pivot agree with what is
        // drawn.
        setSizeInternal(DisplayUtil.INSTANCE.getWidth(myBody), DisplayUtil.INSTANCE.getHeight(myBody), false);
        invalidateAll();
    }

    @Override
    protected void doLayout() {
        DisplayObject target = myBody;

        // Pivoting is skipped until the cursor is on a stage and has a body to measure.
        if (getStage() == null || target == null) {
            return;
        }

        setPivotX(DisplayUtil.INSTANCE.getWidth(target) / 2);
        setPivotY(DisplayUtil.INSTANCE.getHeight(target) / 2);
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        updateView();
        // Registered on stage add and removed on stage remove, so scheme changes recolour the
        // cursor only while it is shown.
        getStage().getUiManager().getOnSchemeChange().addListener(onSchemeChange);
    }

    @Override
    protected void doStageRemoved() {
        getStage().getUiManager().getOnSchemeChange().removeListener(onSchemeChange);
        super.doStageRemoved();
    }

    private EventListener<Event> onSchemeChange = (e) -> {
        updateColor();
    };

    public void setAlphaPhase ( float value ) {
        // Equal values return early; otherwise colours are reapplied and visibility follows
        // whether the value is zero.
        if(myAlphaPhase == value) return;
        myAlphaPhase = value;
        updateColor();
        if(value == 0)
            setVisible(false);
        else
            setVisible(true);
    }
    
    public void setBody(TextureBitmap value) {
        // Only stores the part; it is placed and coloured on the next updateView.
        myBody = value;
        this.invalidateAll();
    }

    public void setDot(DisplayObjectContainer value) {
        myDot = value;
        invalidateAll();
    }

    @Override
    public void setFocused(boolean b) {
        super.setFocused(b);
        // The host is notified before the view is rebuilt for the new focus state.
        myHost.afterCursorFocused(b);
        updateView();
    }

    public void setGlow(TextureBitmap glow) {
        myGlow = glow;
        invalidateAll();
    }

    public void setLive(boolean b) {
        // Unchanged values skip the rebuild.
        if (myIsLive == b) {
            return;
        }
        myIsLive = b;
        updateView();
    }

    public void setShadow(DisplayObjectContainer shadow) {
        myShadow = shadow;
        invalidateAll();
    }

    public float getAlphaPhase() {
        return myAlphaPhase;
    }
}
