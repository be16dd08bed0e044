/*
 * Shows the pressure value with a trend arrow, or a message built from the pressure error, and
 * hides itself when there is no weather or the error is one WeatherUi knows. update picks
 * visibility, text, arrow direction and the arrow's color and alpha. It stores color and alpha in
 * fields that updateColor applies, so a scheme change keeps the trend color. findArrowAngle maps a
 * trend to one of three tilts, mirrored by its sign.
 */
package yo.lib.gl.ui.inspector.classic;

import app.display.TextField;
import app.display.TextFieldFactory;

import app.geometry.BoxLayout;

import locale.FeatureFlags;

import weather.WeatherUi;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.GlStage;
import rs.lib.mp.pixi.TextureBitmap;
import rs.lib.mp.gl.ui.UiContainer;

import core.Logger;

import yo.lib.gl.ui.ArrowControl;
import yo.lib.mp.gl.core.CoreStage;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.lib.mp.model.weather.part.Pressure;

public class PressureLine extends TabletInspectorLine {
    /**
     * Thresholds are compared against the absolute trend: above RISING the tilt is ANGLE_RISING,
     * and above RISING_RAPIDLY it is ANGLE_RISING_RAPIDLY, which also gets the red color.
     */
    private static float RISING = 0.23333333f;
    private static float RISING_RAPIDLY = 2f / 3;
    private static float ANGLE_RISING = 25f;
    private static float ANGLE_RISING_RAPIDLY = 70f;
    private ArrowControl myArrow;
    private UiContainer myContainer;
    private TextField myTxt;
    /**
     * update sets these arrow values, and updateColor multiplies the alpha by the inspector's text
     * alpha.
     */
    private int myArrowColor = 0xffffff;
    private float myArrowAlpha = 1;

    public static float findArrowAngle(float trend) {
        // NaN is logged and returned as is, although update checks for NaN before it calls this.
        if (Float.isNaN(trend)) {
            Logger.warn("PressureArrow, trend is Float.NaN, trend=" + trend);
            return Float.NaN;
        }
        float abs = Math.abs(trend);
        float degree = 0f;
        // The check is strict, so a trend exactly at a threshold falls to the lower band. For
        // example, 0.5 exceeds RISING but not 2/3, giving 25.
        if (abs > RISING_RAPIDLY) {
            degree = ANGLE_RISING_RAPIDLY;
        } else if (abs > RISING) {
            degree = ANGLE_RISING;
        }
        // Positive trends tilt the other way, and every result is shifted by -90. Traced: 0.5
        // gives -25-90=-115, -1 gives 70-90=-20, and 0.1 gives 0-90=-90.
        if (trend > 0f) degree = -degree;
        degree -= 90;
        return degree;
    }

    // -1 means no special color
    private int findArrowColor(float trend) {
        // Only a trend beyond RISING_RAPIDLY returns 0xFC5052, and update then lowers the arrow
        // alpha to 0.7.
        if (Math.abs(trend) > RISING_RAPIDLY) {
            return 0xFC5052;
        }
        return -1;
    }

    private void updateColor() {
        myTxt.setColor(inspector.getTextColor());
        myTxt.setAlpha(this.inspector.getTextAlpha());
        myArrow.getImage().setColor(myArrowColor);
        // The final arrow alpha is the stored alpha times the text alpha, for example 0.7 × 0.8 =
        // 0.56.
        myArrow.getImage().setAlpha(myArrowAlpha * this.inspector.getTextAlpha());
    }

    @Override public void doAttach() {
        // The container is built only on the first attach. Its padding is 7.5 and its text width
        // 200, both times the UI scale.
        if (myContainer != null) return;
        float density = GlStage.Companion.getCurrentStage().getUiManager().getScale();
        BoxLayout buttonStyle = new BoxLayout();
        buttonStyle.setPadding(7.5f * density);
        myContainer = new UiContainer(buttonStyle);
        myTxt = TextFieldFactory.INSTANCE.create(inspector.fontStyle);
        myTxt.align = 0;
        myTxt.setWidth(density * 200);
        myContainer.addChild(myTxt);
        TextureBitmap arrowBm = CoreStage.getThreadInstance().getUiAtlas().getRegion("arrow1");
        arrowBm.setFiltering(2);
        myArrow = new ArrowControl(arrowBm);
        // This starting direction is kept until update gives the arrow a trend angle.
        myArrow.setDirection((float) (Math.PI / 6));
        myContainer.addChild(myArrow);
    }

    @Override public DisplayObject getView() {
        return myContainer;
    }

    @Override public void onSchemeChange() {
        updateColor();
    }

    @Override public void update() {
        WeatherUi ui = CoreStage.getThreadInstance().getWeatherUi();
        MomentWeather w = inspector.momentModel.weather;
        Pressure pressure = w.pressure;
        String title = FeatureFlags.translate("Pressure");
        String message = "";
        String errorMessage = null;
        boolean have = w.have;
        boolean canShowArrow = have;
        // These reset on every update so that red from an earlier trend does not stay after the
        // trend drops.
        myArrowColor = inspector.getTextColor();
        myArrowAlpha = inspector.getTextAlpha();
        if (have) {
            errorMessage = pressure.error;
            if (errorMessage != null) {
                // A known error hides the whole line. An unknown one is shown as the title with
                // the error text, and the arrow is hidden.
                have = !ui.isKnownError(errorMessage);
                if (have) message = ui.formatWithError(title, errorMessage);
                canShowArrow = false;
            }
        }
        myContainer.setVisible(have);
        // When hidden, the text and arrow are left as they were and colors are not reapplied.
        if (!have) return;
        if (errorMessage == null) {
            message = title + " " + WeatherUtil.formatPressureValue(w);
            // Traced with no error and trend 0.9: color 0xFC5052, alpha 0.7, angle -70-90=-160.
            myArrowAlpha = 1;
            float trend = pressure.trend;
            if (!Float.isNaN(trend)) {
                int color = findArrowColor(trend);
                if (color != -1) {
                    myArrowColor = color;
                    myArrowAlpha = 0.7f;
                }

                myArrow.setDirection(findArrowAngle(trend));
            } else {
                // A NaN trend still shows the pressure text but hides the arrow.
                canShowArrow = false;
            }
        }
        myTxt.setText(message);
        myContainer.invalidate();
        myArrow.setVisible(canShowArrow);
        updateColor();
    }

    @Override public void doDetach() {
    }
}
