/*
 * Shows the UV index of the inspector's current weather as the localized caption followed by the
 * number, such as "UV index 7". The field is hidden when weather is absent or no index is
 * provided, and text is set only while shown. Colors come from the inspector on every update and
 * scheme change.
 */
package yo.lib.gl.ui.inspector.classic;

import locale.FeatureFlags;

import app.display.TextField;
import app.display.TextFieldFactory;

import rs.lib.mp.pixi.DisplayObject;

import yo.lib.mp.model.weather.MomentWeather;

public class UvIndexLine extends TabletInspectorLine {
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
	    // The index value is read only when weather exists and the index is marked as provided.
	    boolean visible = (weather.have) && (weather.ultraVioletIndex.isProvided());
	    this.myTxt.setVisible(visible);
	    if (visible) {
	    	int index = weather.ultraVioletIndex.value;
	    	String txt = FeatureFlags.localize("UV index") + " " + index;
	    	this.myTxt.setText(txt);
	    }
	    updateColor();
	}
}
