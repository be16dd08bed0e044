/*
 * A titled box with Select and Cancel buttons, shown while a landscape is being previewed. Its
 * visibility follows the landscape context's previewVisible flag, which is re-read on every
 * landscape change and whenever the panel is added to the stage. Select captures the previewed
 * landscape and the location, and enqueues work on the AppContext thread controller. That work
 * stores the landscape in the location's info only when it differs from the current one, then
 * posts a step back to the view that hides the preview. Cancel hides the preview at once and,
 * through two posts, reselects the landscape already assigned to the location.
 */
package app.hud;

import app.geometry.BoundsCalculator;
import app.geometry.BoxLayout;
import app.geometry.LinearBounds;

import app.settings.BaseWindow;

import core.AppContext;

import kotlin.Unit;

import locale.FeatureFlags;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.Button;
import rs.lib.mp.ui.BoundsContainer;

import text.StringUtils;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;

public class LandscapePreviewPanel extends BoundsContainer {
    private EventListener landscapeListener = (EventListener<Event>) e -> update();
    private LandscapeView app;

    public LandscapePreviewPanel(LandscapeView app) {
        // The layout comes from a static helper because super() must run before this.app can be
        // set.
        super(createLayout(app));
        this.app = app;

        Button label = new Button();
        // Made non-interactive so it acts only as the panel's title.
        label.setInteractive(false);
        label.init();
        label.setText(FeatureFlags.translate("Landscape") + " - " + FeatureFlags.translate("Preview"));
        label.apply();
        addChild(label);

        float uiScale = app.getStage().getUiManager().getScale();

        BoxLayout buttonsLayout = new BoxLayout();
        buttonsLayout.setGap(20 * uiScale);
        // Two columns put Select and Cancel side by side.
        buttonsLayout.setColumns(2);
        BoundsContainer buttonsPanel = new BoundsContainer(buttonsLayout);
        addChild(buttonsPanel);
        
        Button selectButton = new Button();
        selectButton.init();
        selectButton.setText(FeatureFlags.translate("Select"));
        buttonsPanel.addChild(selectButton);
        selectButton.onClick.add(selectListener);
        
        Button cancelButton = new Button();
        cancelButton.init();
        cancelButton.setText(FeatureFlags.translate("Cancel"));
        buttonsPanel.addChild(cancelButton);
        cancelButton.onClick.add(cancelListener);

        buttonsPanel.apply();
        
        app.getLandscapeController().getLandscape().onChange.add(landscapeListener);
    }

    private static BoundsCalculator createLayout(LandscapeView view) {
        float uiScale = view.getStage().getUiManager().getScale();
        LinearBounds b = new LinearBounds();
        b.setPadding(20 * uiScale);
        // Padding is scaled but spacing is not: at UI scale 2 the padding is 40 and the spacing
        // stays 5.
        b.setSpacing(5);
        return b;
    }

    private EventListener selectListener = new EventListener<Event>() {
        private Unit applyLandscape(Location location, String locationId, String landscapeId) {
            // The panel may be disposed by the time the enqueued work runs, and then nothing is
            // changed.
            if (isDisposed()) return null;

            LocationManager locationManager = location.getLocationManager();
            LocationInfo info = LocationInfoCollection.get(locationManager.resolveCityIdOrNull(locationId));
            String currentLandscapeId = YoModel.INSTANCE.getLandscapeManager().resolveLandscapeIdForLocationId(locationId);
            boolean isLandscapeSelected = StringUtils.areEqual(currentLandscapeId, landscapeId);

            // The location info and manager are written only when the previewed landscape differs
            // from the current one. Otherwise the method just hides the preview.
            if (!isLandscapeSelected) {
                info.setLandscapeId(landscapeId);
                info.apply();

                locationManager.invalidate();
                locationManager.apply();
            } 

            // Hiding the preview is posted to the view's thread controller instead of being done
            // on the thread running this method.
            app.getThreadController().post(new Runnable() {   
                @Override
                public void run() {
                    // A second disposal check is needed, because the panel can be disposed between
                    // the two posts.
                    if (isDisposed()) {
                        return;
                    }
                    app.getLandscapeContext().previewVisible = false;
                    update();
                }
            });

            return null;
        }

        @Override
        public void onEvent(Event event) {
            // The ids are read when the click happens, so the enqueued work uses the landscape
            // shown at that moment.
            String landscapeId = app.getLandscapeHost().getLandscape().getInfo().getId();
            Location location = app.getAppWindow().getLocationContext().getLocation();
            String locationId = location.getId();
            AppContext.getInstance().getThreadController().enqueue(() -> applyLandscape(location, locationId, landscapeId));
        }
    };

    private EventListener cancelListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            BaseWindow appWindow = app.getAppWindow();
            String locationId = appWindow.getLocationContext().getLocation().getId();
            // The landscape id is resolved on the AppContext thread. The window's selectLandscape
            // call is then posted back to the panel's own thread controller.
            AppContext.getInstance().getThreadController().post(new Runnable() {   
                @Override
                public void run() {
                    if (isDisposed()) return;
                    String landscapeId = YoModel.INSTANCE.getLandscapeManager().resolveLandscapeIdForLocationId(locationId);
                    LandscapePreviewPanel.this.getThreadController().post(new Runnable() {
                        @Override
                        public void run() {
                            if (isDisposed()) return;
                            appWindow.selectLandscape(landscapeId, false);
                        }
                    });
                }
            });

            // The preview is hidden right away, without waiting for the posted reselect to finish.
            app.getLandscapeContext().previewVisible = false;
            update();
        }
    };

    private void update() {
        setVisible(app.getLandscapeContext().previewVisible);
        // Invalidating before apply makes the container recompute its layout for the new
        // visibility.
        invalidate();
        apply();
    }

    @Override
    public void doDispose() {
        // Detaches the listener that the constructor attached to the landscape.
        app.getLandscapeController().getLandscape().onChange.remove(landscapeListener);
        super.doDispose();
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();

        // previewVisible may have changed while the panel was off the stage, so visibility is
        // synced on entry.
        update();
    }
}
