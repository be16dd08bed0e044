/*
 * Shows the moon phase as a rounded percentage, with an arrow whose direction tells whether the
 * moon is growing or shrinking. On the first attach, doAttach builds a box container holding the
 * text field and an ArrowControl made from the "arrow1" atlas region. update rewrites the text,
 * turns the arrow, invalidates the container and recolors it. Color and alpha are set on the
 * container, not on its children one by one.
 */
package yo.lib.gl.ui.inspector.classic;

import app.display.TextField;
import app.display.TextFieldFactory;

import app.geometry.BoxLayout;

import locale.FeatureFlags;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.TextureBitmap;
import rs.lib.mp.gl.ui.UiContainer;

import yo.lib.gl.ui.ArrowControl;
import yo.lib.mp.gl.core.CoreStage;

public class MoonPhaseLine extends TabletInspectorLine {
    /**
     * Angles are in degrees and update converts them to radians, so -155 becomes about -2.705 and
     * -25 about -0.436.
     */
    public static float ANGLE_GROWING = -155;
    public static float ANGLE_SHRINKING = -25;
    private ArrowControl myArrow;
    private UiContainer myContainer;
    private TextField myTxt;

    private void updateColor() {
        myContainer.setColor(inspector.getTextColor());
        myContainer.setAlpha(inspector.getTextAlpha());
    }

    @Override public void doAttach() {
        // The container, text and arrow are created only once, and later attaches return here.
        if (myContainer != null) return;
        BoxLayout builder = new BoxLayout();
        builder.setAxis(2);
        myContainer = new UiContainer(builder);
        myContainer.name = "moonPhase";
        myTxt = TextFieldFactory.INSTANCE.create(inspector.fontStyle);
        myTxt.align = 0;
        myContainer.addChild(myTxt);
        TextureBitmap arrowBm = CoreStage.getThreadInstance().getUiAtlas().getRegion("arrow1");
        arrowBm.setFiltering(2);
        ArrowControl arrow = new ArrowControl(arrowBm);
        this.myArrow = arrow;
        myContainer.addChild(arrow);
    }

    @Override public DisplayObject getView() {
        return myContainer;
    }

    @Override public void onSchemeChange() {
        updateColor();
    }

    @Override public void update() {
        String text = FeatureFlags.translate("Moon Phase");
        // The phase is multiplied by 100 and rounded, so 0.476 shows as "48%".
        String phase = Math.round(inspector.momentModel.astro.sunMoonState.phase * 100.0) + "%";
        myTxt.setText(text + " " + phase);
        boolean isGrowing = inspector.momentModel.day.isMoonGrowing();
        float angle = isGrowing ? ANGLE_GROWING : ANGLE_SHRINKING;
        myArrow.setDirection((float) (angle * Math.PI / 180));
        // The container is invalidated after text and arrow change so its layout is redone.
        myContainer.invalidate();
        updateColor();
    }

    @Override public void doDetach() {
    }
}
