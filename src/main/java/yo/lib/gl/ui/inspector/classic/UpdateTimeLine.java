/*
 * Shows one small-font text line in the classic tablet inspector with the formatted weather update
 * time of the inspector's moment model. doAttach builds the text field once and getView hands it
 * to the host. update fills the text and reapplies the inspector's color and alpha, and
 * onSchemeChange reapplies only the colors.
 */
package yo.lib.gl.ui.inspector.classic;

import app.display.TextField;
import app.display.TextFieldFactory;

import timer.DelayTimer;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.GlStage;

import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.weather.WeatherUtil;

public class UpdateTimeLine extends TabletInspectorLine {
	private TextField myTxt;
	private DelayTimer myUpdateTimer = new DelayTimer(1000);

	private void updateColor() {
		this.myTxt.setColor(this.inspector.getTextColor());
		this.myTxt.setAlpha(this.inspector.getTextAlpha());
	}

	public void doAttach() {
		// Repeated attaches return here, so the same field keeps its text and width.
		if (this.myTxt != null) return;
		float uiScale = GlStage.Companion.getCurrentStage().getUiManager().getScale();

		myTxt = TextFieldFactory.instance.create(inspector.smallFontStyle);
		// Width is 275 units times the UI scale, e.g. 550 at scale 2.
		myTxt.setWidth(275 * uiScale);
		myTxt.align = 0;
	}

	public void doDetach() {
		myUpdateTimer.stop();
	}

	public DisplayObject getView() {
		return this.myTxt;
	}

	public void onSchemeChange() {
		updateColor();
	}

	public void update() {
		myUpdateTimer.stop();
		MomentModel model = this.inspector.momentModel;
		String txt = WeatherUtil.formatUpdateTime(model.weather, model.moment.getUpdateTime());
		this.myTxt.setText(txt);

		updateColor();
	}
}
