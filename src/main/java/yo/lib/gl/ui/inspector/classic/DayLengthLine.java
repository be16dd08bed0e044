/*
 * Shows the day length for the inspector's moment as one text line, using MomentModelUtil to
 * format it. doAttach creates the field on the first attach. update writes the text and then
 * reapplies the inspector's text color and alpha, while onSchemeChange reapplies only color and
 * alpha.
 */
package yo.lib.gl.ui.inspector.classic;

import app.display.TextField;
import app.display.TextFieldFactory;

import rs.lib.mp.pixi.DisplayObject;

import yo.lib.mp.model.location.moment.MomentModelUtil;

public class DayLengthLine extends TabletInspectorLine {
    private TextField myTxt;

    private void updateColor() {
        myTxt.setColor(inspector.getTextColor());
        myTxt.setAlpha(inspector.getTextAlpha());
    }

    @Override public void doAttach() {
        // Repeated attaches keep the field that getView already returns instead of building a new
        // one.
        if (myTxt != null) return;
        myTxt = TextFieldFactory.INSTANCE.create(inspector.fontStyle);
        myTxt.align = 0;
    }

    @Override public DisplayObject getView() {
        return myTxt;
    }

    @Override public void onSchemeChange() {
        updateColor();
    }

    @Override public void update() {
        String text = MomentModelUtil.formatDayLength(inspector.momentModel);
        myTxt.setText(text);
        updateColor();
    }

    @Override public void doDetach() {
    }
}
