/*
 * Shows a wind line in the classic inspector: a horizontal box holding a speed text, a direction
 * arrow and a direction text. update reads the wind of the inspector's current weather and handles
 * error markers through the WeatherUi. It then picks a calm, variable-direction or fixed-direction
 * layout, setting text, arrow angle and visibilities before the container is invalidated. Colors
 * are reapplied from the inspector at the end of each update and on scheme changes.
 */
package yo.lib.gl.ui.inspector.classic;

import java.util.Locale;

import locale.FeatureFlags;

import app.display.TextField;
import app.display.TextFieldFactory;
import app.geometry.BoxLayout;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.GlStage;
import rs.lib.mp.pixi.TextureBitmap;
import rs.lib.mp.gl.ui.UiContainer;
import rs.lib.mp.ui.Layout;

import units.SettingsStore;
import units.ValueLocalizer;

import yo.lib.gl.ui.ArrowControl;
import yo.lib.mp.gl.core.CoreStage;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.lib.mp.model.weather.part.Wind;

import weather.WeatherUi;

public class WindLine extends TabletInspectorLine {
	private ArrowControl myArrow;
	private UiContainer myContainer;
	private TextField myTxt;
	private TextField myStateTxt;

	private void updateColor() {
		int color = this.inspector.getTextColor();
		float alpha = this.inspector.getTextAlpha();

		// The arrow image is always tinted white; only its alpha follows the inspector's text
		// alpha.
		this.myArrow.getImage().setColor(0xffffff);
		this.myArrow.getImage().setAlpha(alpha);

		this.myTxt.setColor(color);
		this.myTxt.setAlpha(alpha);

		this.myStateTxt.setColor(color);
		this.myStateTxt.setAlpha(alpha);
	}

	public void doAttach() {
		// The container acts as the guard, so once built, the two text fields and the arrow are
		// reused across attaches.
		if (this.myContainer != null) return;

		float uiScale = GlStage.Companion.getCurrentStage().getUiManager().getScale();

	    BoxLayout builder = new BoxLayout();
	    // The gap between children is 7.5 units times the UI scale, e.g. 15 at scale 2, with
	    // children aligned to the middle.
	    builder.setGap(7.5f * uiScale);
	    builder.setAlignment(Layout.MIDDLE);

	    this.myContainer = new UiContainer(builder);

	    this.myTxt = TextFieldFactory.instance.create(inspector.fontStyle);
	    this.myTxt.align = 0;
	    this.myContainer.addChild(this.myTxt);

	    TextureBitmap arrowBitmap = CoreStage.getThreadInstance().getUiAtlas().getRegion("arrow1");
	    arrowBitmap.setFiltering(2);
	    this.myArrow = new ArrowControl(arrowBitmap);
	    // The starting arrow angle is pi/6 radians (30 degrees) until update sets a real
	    // direction.
	    this.myArrow.setDirection((float) (Math.PI / 6));
	    this.myContainer.addChild(this.myArrow);

	    this.myStateTxt = TextFieldFactory.instance.create(inspector.fontStyle);
	    this.myStateTxt.align = 0;
	    this.myContainer.addChild(this.myStateTxt);
	}

	public void doDetach() {
	}

	public DisplayObject getView() {
		return this.myContainer;
	}

	public void onSchemeChange() {
		updateColor();
	}

	public void update() {
		WeatherUi weatherUi = CoreStage.getThreadInstance().getWeatherUi();

	    String windCaption = FeatureFlags.localize("Wind");
	    String windTxt = "";
	    MomentWeather weatherMoment = this.inspector.momentModel.weather;

	    Wind wind = weatherMoment.wind;
	    float windSpeedValue = wind.speed.getValue();
	    boolean arrowVisible = false;
	    boolean have = weatherMoment.have;
	    String windErrorMarker = null;
	    // With weather present, a known error marker hides the whole line. An unknown marker shows
	    // the caption formatted with the error and no arrow. No marker allows the arrow.
	    if (have) {
	    	windErrorMarker = wind.error;
	    	if (windErrorMarker != null) {
	    		if (weatherUi.isKnownError(windErrorMarker)) {
	    			have = false;
	    		} else {
	    			windTxt = weatherUi.formatWithError(windCaption, windErrorMarker);
	    		}
	    		arrowVisible = false;
	    	} else {
	    		arrowVisible = true;
	    	}
	    }
	    // The container follows have, so missing weather or a known error hides all three children
	    // and returns before any text is touched.
	    this.myContainer.setVisible(have);
	    if (!have) {
	    	return;
	    }

	    // The direction text is hidden unless a fixed direction shows it below.
	    this.myStateTxt.setVisible(false);
	    if (windErrorMarker == null) {
		    if (wind.speed.calm) {
		    	windTxt = windCaption + ":  " + FeatureFlags.localize("Calm");
		    	arrowVisible = false;
		    } else {
		    	// Speed is formatted from its absolute value. Gusts are appended as a range only
		    	// when they differ by more than 0.01: speed 5 with gusts 8 gives "5-8", while
		    	// gusts 5.005 leave just "5".
		    	String windSpeedTxt = SettingsStore.formatValue("wind_speed", Math.abs(windSpeedValue), false);
		    	float gustsValue = wind.gusts.getValue();
		    	if ((!Float.isNaN(gustsValue)) && (Math.abs(Math.abs(windSpeedValue) - Math.abs(gustsValue)) > 0.01D)) {
		    		windSpeedTxt = windSpeedTxt + "-" + SettingsStore.formatValue("wind_speed", Math.abs(gustsValue), false);
		    	}
		    	String unitName = SettingsStore.getCurrent().getValue("wind_speed");
		    	windTxt = windCaption + "  " + windSpeedTxt + " " + ValueLocalizer.localize(unitName);

		        // A variable direction appends the localized word in lower case after the unit and
		        // keeps the arrow hidden.
		        if (wind.direction.variable) {
		        	windTxt += " " + FeatureFlags.localize("Variable").toLowerCase(Locale.getDefault());
		        	arrowVisible = false;
		        } else {
		        	this.myStateTxt.setVisible(true);
		        	float windDirection = wind.direction.getValue();
		        	// arrowVisible is still true here because no error marker was present. Degrees
		        	// are converted to radians, e.g. 90 becomes pi/2.
		        	if (arrowVisible)
		        		this.myArrow.setDirection((float) (windDirection * Math.PI / 180.0D));
		        	// For a fixed direction the caption is dropped: the text holds only speed and
		        	// unit, and the direction text beside the arrow names the direction.
		        	windTxt = windSpeedTxt + " " + ValueLocalizer.localize(unitName);
		        	this.myStateTxt.setText(WeatherUtil.formatWindDirection(windDirection, true, false));
		        }
		    }
	    }
	    this.myTxt.setText(windTxt);
	    // Invalidation lets the box re-lay out its children after text and visibility changes.
	    this.myContainer.invalidate();
	    this.myArrow.setVisible(arrowVisible);
	    updateColor();
	}
}
