/*
 * Shows the name of the long-term forecast provider as the label of a transparent button. The
 * constructor builds and styles the button, so getView returns it even before any attach. doAttach
 * only sets the small font style. update reads the provider id of the last forecast response,
 * formats it into the label and validates the button.
 */
package yo.lib.gl.ui.inspector.classic;

import rs.lib.mp.gl.ui.Button;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.GlStage;

import yo.lib.mp.model.weather.WeatherUtil;

public class ForecastProviderLine extends TabletInspectorLine {
    private Button myButton;

    public ForecastProviderLine() {
        // Padding and minimum touch height scale with the current stage's UI scale. For example, a
        // scale of 2 gives 2-pixel padding on each side and a touch height of 100.
        GlStage glStage = GlStage.Companion.getCurrentStage();
        float density = glStage.getUiManager().getScale();
        this.myButton = new Button();
        this.myButton.name = "yo-transparent-button";
        this.myButton.init();
        this.myButton.transparent = true;
        this.myButton.setLayout(0);
        this.myButton.setAlphaProperty("alpha");
        this.myButton.setColorProperty("color");
        this.myButton.setPaddingLeft(density);
        this.myButton.setPaddingRight(density);
        this.myButton.setPaddingTop(density);
        this.myButton.setPaddingBottom(density);
        this.myButton.setMinHeight(0.0f);
        this.myButton.setMinWidth(0.0f);
        this.myButton.minTouchHeight = density * 50;
    }

    @Override public void doAttach() {
        myButton.fontStyle = inspector.smallFontStyle;
    }

    @Override public DisplayObject getView() {
        return myButton;
    }

    @Override public void update() {
        String id = inspector.momentModel.location.weather.forecast.getLastResponseLongtermProviderId();
        // A null id, such as before any forecast response, is formatted as the "default" provider.
        String text = WeatherUtil.formatForecastProvider(id != null ? id : "default");
        myButton.getLabel().setText(text);
        myButton.validate();
    }

    @Override public void doDetach() {
    }
}
