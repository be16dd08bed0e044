/*
 * Shows the formatted visibility of the inspector's current weather in one text line, hidden while
 * no weather is present. update toggles visibility, sets text only when shown, and reapplies the
 * inspector's text color and alpha, as onSchemeChange also does.
 */
package yo.lib.gl.ui.inspector.classic;

import app.display.TextField;
import app.display.TextFieldFactory;

import rs.lib.mp.pixi.DisplayObject;

import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;

public class VisibilityLine extends TabletInspectorLine {
	private TextField myTxt;

	private void updateColor() {
		this.myTxt.setColor(this.inspector.getTextColor());
		this.myTxt.setAlpha(this.inspector.getTextAlpha());
	}

	public void doAttach() {
		if (this.myTxt != null) return;
		this.myTxt = TextFieldFactory.instance.create(inspector.fontStyle);
		this.myTxt.align = 0;
	}

	public void doDetach() {
	}

	public DisplayObject getView() {
		return this.myTxt;
	}

	public void onSchemeChange() {
		updateColor();
	}

	public void update() {
	    MomentWeather weather = this.inspector.momentModel.weather;
	    boolean visible = weather.have;
	    this.myTxt.setVisible(visible);
	    // While hidden, the field keeps its previous text but does not show it.
	    if (visible) {
		    String txt = WeatherUtil.formatVisibility(weather);
		    this.myTxt.setText(txt);
	    }
	    updateColor();
	}
}
