/*
 * Shows a precipitation-chance label such as "Rain chance 38%" for the current weather. It uses
 * two transparent buttons in a panel: one for the kind of precipitation and one for the percent.
 * Every change of the current weather reruns updateText, and so does refresh(). updateText decides
 * visibility from the data, developer flags, a pending live transition and the host mode, then
 * sets the text. dispose must be called to remove the weather listener added in the constructor.
 */
package app.hud;

import core.DevFlags;
import app.geometry.BoxLayout;
import locale.FeatureFlags;
import app.settings.BaseWindow;
import text.StringUtils;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.Button;
import rs.lib.mp.gl.ui.UiControl;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.ui.LayoutContainer;
import rs.lib.mp.ui.Panel;

import yo.lib.mp.model.weather.part.Precipitation;

public class PrecipitationLabel {
    private LandscapeView host;
    private Panel container;
    private Button chanceLabel;
    private Button valueLabel;
    private final EventListener listener;

    public PrecipitationLabel(LandscapeView host) {
        // Kept in a final field so that dispose can remove the very instance that was added.
        this.listener = (EventListener<Event>) (event) -> {
            this.onPrecipitationChanged(event);
        };
        this.host = host;
        UiManager uiManager = host.getStage().getUiManager();
        BoxLayout layout = new BoxLayout();
        LayoutContainer buttonContainer = new LayoutContainer(layout);
        Button button = new Button();
        button.name = "yo-transparent-button";
        chanceLabel = button;
        chanceLabel.setInteractive(false);
        chanceLabel.init();
        chanceLabel.setPaddingRight(0.0F);
        chanceLabel.getLabel().setFontStyle(uiManager.getTheme().getLabelFontStyle());
        buttonContainer.addChild(chanceLabel);
        button = new Button();
        button.name = "yo-transparent-button";
        this.valueLabel = button;
        valueLabel.init();
        valueLabel.setMinWidth(0.0F);
        valueLabel.setPaddingLeft(0.0F);
        valueLabel.getLabel().setFontStyle(uiManager.getTheme().getLabelFontStyle());
        buttonContainer.addChild(valueLabel);
        this.container = new Panel(buttonContainer);
        container.name = "precipitationChance";
        container.setInteractive(false);
        // Starts hidden; updateText below sets the real visibility from the current data.
        container.setVisible(false);
        host.getAppWindow().getWeatherController().getCurrentWeather().getOnChange().add(this.listener);
        container.setVisible(false);
        this.updateText();
    }

    private void onPrecipitationChanged(Event event) {
        this.updateText();
    }

    private void updateText() {
        BaseWindow model = this.host.getAppWindow();
        Precipitation precipitation = model.getWeatherController().getCurrentWeather().weather.sky.precipitation;
        // NaN marks "no precipitation data", and that hides the label.
        float p = precipitation.have() ? precipitation.probability : Float.NaN;
        boolean visible;
        // Visible only if there is a probability, neither dev flag hides overlays or labels, no
        // live transition is pending, and the host is in mode 0.
        if (!Float.isNaN(p) && !DevFlags.hideWeatherOverlay && !DevFlags.hideLabels && !model.getMomentController().isLiveTransitionPending() && this.host.getMode() == 0) {
            visible = true;
        } else {
            visible = false;
        }
        // Changes visibility and invalidates the host only when visibility actually flips.
        if (this.container.isVisible() != visible) {
            this.container.setVisible(visible);
            this.host.invalidate();
        }
        if (visible) {
            // A mode of "rain" or "snow" picks a specific caption; any other mode, null included,
            // falls back to the generic one.
            String summaryText = StringUtils.areEqual(precipitation.mode, "rain") ? FeatureFlags.translate("Rain chance") : (StringUtils.areEqual(precipitation.mode, "snow") ? FeatureFlags.translate("Snow chance") : FeatureFlags.translate("Precipitation chance"));
            this.chanceLabel.setText(summaryText);
            // Probability is a fraction: 0.375 times 100 is 37.5, which Math.round turns into 38,
            // shown as "38%".
            String valueText = Math.round(p * 100.0F) + "%";
            this.valueLabel.setText(valueText);
        }
    }

    public void dispose() {
        BaseWindow model = this.host.getAppWindow();
        model.getWeatherController().getCurrentWeather().getOnChange().remove(this.listener);
    }

    public UiControl getView() {
        return this.container;
    }

    /**
     * Lets callers rerun the check after changes this class does not listen to, such as host mode
     * or the dev flags.
     */
    public void refresh() {
        this.updateText();
    }
}
