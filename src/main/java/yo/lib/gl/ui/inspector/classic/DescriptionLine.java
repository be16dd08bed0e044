/*
 * Shows the weather description for the inspector's moment and hides the line while the moment has
 * no weather. The text field is created on the first attach. update sets the text and visibility
 * from MomentWeather.have and then recolors, while onSchemeChange only recolors.
 */
package yo.lib.gl.ui.inspector.classic;

import app.display.TextField;
import app.display.TextFieldFactory;

import rs.lib.mp.pixi.DisplayObject;

import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;

public class DescriptionLine extends TabletInspectorLine {
    private TextField myTxt;

    private void updateColor() {
        myTxt.setColor(inspector.getTextColor());
        myTxt.setAlpha(inspector.getTextAlpha());
    }

    @Override public void doAttach() {
        // Repeated attaches reuse the existing field.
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
        MomentWeather w = this.inspector.momentModel.weather;
        boolean have = w.have;
        // With no weather the previous text stays in the field, only hidden.
        if (have) {
            String text = WeatherUtil.formatDescription(w);
            myTxt.setText(text);
        }
        myTxt.setVisible(have);
        updateColor();
    }

    @Override public void doDetach() {
    }
}
