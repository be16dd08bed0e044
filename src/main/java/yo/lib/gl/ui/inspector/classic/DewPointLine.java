/*
 * Shows the dew point of the moment's weather as one text line, hidden while there is no weather.
 * The field is built on the first attach, and update sets visibility, text and colors in that
 * order. onSchemeChange reapplies only the inspector's color and alpha.
 */
package yo.lib.gl.ui.inspector.classic;

import app.display.TextField;
import app.display.TextFieldFactory;

import rs.lib.mp.pixi.DisplayObject;

import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;

public class DewPointLine extends TabletInspectorLine {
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
        // Visibility follows have even when the text is not replaced, so a hidden field keeps its
        // earlier text.
        myTxt.setVisible(have);
        if (have) {
            String text = WeatherUtil.formatDewPoint(w);
            myTxt.setText(text);
        }
        updateColor();
    }

    @Override public void doDetach() {
    }
}
