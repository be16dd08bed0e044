/*
 * Shows the swimming water temperature of the inspector's current weather as the localized "Water"
 * caption followed by the formatted temperature. The line is shown only when weather exists and a
 * swimming temperature is provided. Otherwise the previous text is kept but hidden. Colors follow
 * the inspector's text color and alpha on update and on scheme change.
 */
package yo.lib.gl.ui.inspector.classic;

import locale.FeatureFlags;

import app.display.TextField;
import app.display.TextFieldFactory;

import rs.lib.mp.pixi.DisplayObject;

import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.lib.mp.model.yodata.YoNumber;

public class WaterLine extends TabletInspectorLine {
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
		YoNumber temperature = weather.water.swimmingTemperature;
	    // Both conditions must hold; a provided temperature without weather still hides the line.
	    boolean visible = (weather.have) && (temperature.isProvided());
	    if (visible) {
	    	String txt = FeatureFlags.localize("Water") + " " + WeatherUtil.formatTemperature(weather, temperature, false, false);
	    	this.myTxt.setText(txt);
	    }
	    this.myTxt.setVisible(visible);
	    updateColor();
	}
}
