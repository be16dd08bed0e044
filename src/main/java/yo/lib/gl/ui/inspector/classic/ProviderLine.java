/*
 * Shows the source of the current weather as a button with an antenna icon, and opens the weather
 * link in an external viewer when tapped. The constructor builds the button. doAttach subscribes
 * to its click and sets the small font, and doDetach unsubscribes, so attach and detach must be
 * paired. update hides the button when weather is missing or expired. Otherwise it picks a label
 * from the station or provider and enables the button only when a link URL exists.
 */
package yo.lib.gl.ui.inspector.classic;

import android.content.Intent;
import android.net.Uri;

import locale.FeatureFlags;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.Button;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.GlStage;
import rs.lib.mp.pixi.TextureBitmap;

import core.AppContext;
import core.Logger;

import yo.lib.mp.gl.core.CoreStage;
import yo.lib.mp.model.location.StationInfo;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherManager;
import yo.lib.mp.model.weather.part.WeatherLink;

public class ProviderLine extends TabletInspectorLine {
    private TextureBitmap myAntennaImage;
    private Button myButton;

    public ProviderLine() {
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

    /**
     * The "antenna" region is fetched on first use and cached, so later updates reuse the same
     * bitmap.
     */
    private TextureBitmap requestAntennaImage() {
        if (this.myAntennaImage == null) {
            TextureBitmap bitmap = CoreStage.getThreadInstance().getUiAtlas().getRegion("antenna");
            this.myAntennaImage = bitmap;
            bitmap.setFiltering(2);
        }
        return this.myAntennaImage;
    }

    private void setImage(TextureBitmap bitmapData) {
        // The icon is cleared first, so a null argument leaves the button with no icon.
        this.myButton.setIcon(null);
        if (bitmapData == null) {
            return;
        }
        this.myButton.setIcon(bitmapData);
        this.myButton.validate();
    }

    @Override public void doAttach() {
        myButton.onClick.add(onAction);
        myButton.fontStyle = inspector.smallFontStyle;
    }

    @Override public void doDetach() {
        myButton.onClick.remove(this.onAction);
    }

    @Override public DisplayObject getView() {
        return myButton;
    }

    @Override public void update() {
        MomentModel momentModel = inspector.momentModel;
        MomentWeather w = momentModel.weather;
        StationInfo weatherStation = momentModel.location.resolveCityInfo().getStationInfo();
        // Expired weather is treated the same as having no weather, and the button is hidden.
        boolean have = w.have && !w.isExpired();
        if (have) {
            String providerId = w.providerId;
            WeatherLink link = w.link;
            String url = link != null ? link.getUrl() : null;
            // Without a URL the button still shows the name but is disabled.
            myButton.setEnabled(url != null);
            // The station name is used when a station is known and the weather is not substituted.
            // Otherwise the short provider name is used, and if there is no provider id the name
            // falls back to the translated "Unknown".
            String name = weatherStation != null && !w.isSubstituted() ? weatherStation.getName() : providerId != null ? WeatherManager.getShortProviderName(providerId) : null;
            if (name == null) name = FeatureFlags.translate("Unknown");
            myButton.getLabel().setText(name);
            myButton.setIcon(requestAntennaImage());
            myButton.validate();
        }
        myButton.setVisible(have);
    }

    private EventListener<Event> onAction =  event -> {
        // Clicks are ignored while the inspector is not interactive.
        if (!this.inspector.isInteractive()) {
            return;
        }
        // The link is read again at click time from the current weather, not taken from the last
        // update.
        WeatherLink link = this.inspector.momentModel.weather.link;
        if (link == null) {
            return;
        }
        String url = link.getUrl();
        AppContext ctx = AppContext.getInstance();
        // The activity is started from a task posted to the app's thread controller, and a null
        // URL is only logged there.
        ctx.getThreadController().post(() -> {
            if (url == null) {
                Logger.warn("url missing");
                return null;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // A new task is needed when starting an activity from a non-activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url));
            AppContext.getInstance().getActivity().startActivity(intent);
            return null;
        });
    };
}
