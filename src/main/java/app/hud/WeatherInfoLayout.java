/*
 * Builds the HUD's info flow, a container stacking four panels in order: live widget, landscape
 * preview, weather state panel and extra panel. A visibility or size change in any child
 * invalidates the flow and the view, then re-checks whether the flow should be shown. When the
 * window mode is 1, the weather panel is editable, and its action and error events are posted to
 * the AppContext thread to reset the host screen or show an error dialog. setTopY runs
 * layoutChildren, which places each visible child below the previous one. On phones it first tries
 * to fit each child beside the time indicator.
 */
package app.hud;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import app.host.YoHost;

import app.geometry.LinearBounds;

import app.util.FeatureCheck;

import core.AppContext;

import context.LocationContext;

import kotlin.Unit;

import locale.FeatureFlags;

import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.UiContainer;
import rs.lib.mp.gl.ui.UiControl;
import rs.lib.mp.gl.ui.UiManager;

import screen.HostScreen;

import core.DevFlags;
import core.ErrorReporter;

import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.TimeIndicator;
import yo.lib.gl.ui.weather.WeatherStatePanel;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.options.GeneralOptions;

public class WeatherInfoLayout {
    public UiContainer infoFlowPanel;
    /**
     * Listens on the view's changeDispatcher, so mode or hidden-flow changes re-check the flow's
     * visibility.
     */
    private final EventListener<Event> changeListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            WeatherInfoLayout.this.updateVisibility();
        }
    };
    private HudWidget forecastPanel;
    private WeatherStatePanel weatherStatePanel;
    private ExtraPanel extraPanel;
    private LandscapePreviewPanel landscapePreview;

    private EventListener settingsListener = new EventListener<String>() {
        private Unit handleEvent(String id) {
            // Assumes the window's fragment is a HostScreen.
            HostScreen screen = (HostScreen)app.getAppWindow().getFragment();
            // Only "currentSettings" is expected, and it resets the current timer. Any other id is
            // reported as an error and resets the whole screen.
            if ("currentSettings".equals(id)) {
                screen.resetCurrentTimer();
            } else {
                ErrorReporter.report(new IllegalMonitorStateException("Unexpected event id"));
                screen.reset();
            }
            return null;
        }

        @Override
        public void onEvent(String id) {
            AppContext.getInstance().getThreadController().post(() -> handleEvent(id));
        }
    };

    private LandscapeView app;

    private final EventListener<Event> childVisibleListener = (Event e) -> onChildVisibilityChanged(e);
    private final EventListener<Event> childResizeListener = (Event e) -> onChildResized(e);

    private final EventListener errorListener = new EventListener() {
        private Unit showError(RsError error) {
            Activity activity = app.getAppWindow().getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(FeatureFlags.translate("Error"));
            String message = error.getDetails();
            // The error's details are preferred, with the description used when details are null.
            if (message == null) {
                message = error.getDescription();
            }
            builder.setMessage(message);
            AlertDialog dialog = builder.create();
            dialog.show();
            return null;
        }

        @Override
        public void onEvent(Object result) {
            // The error is read when the event fires, before the dialog work is posted.
            RsError error = weatherStatePanel.getCurrentError();
            AppContext.getInstance().getThreadController().post(() -> showError(error));
        }
    };

    private EventListener swipeListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // A press on the swipe controller cancels any press in progress on the weather panel.
            weatherStatePanel.cancelPress();
        }
    };

    /**
     * The list order is the vertical order that layoutChildren stacks the children in.
     */
    private ArrayList<UiContainer> children = new ArrayList<>();

    public WeatherInfoLayout(LandscapeView owner) {
        app = owner;
        LocationContext landscapeContext = owner.getAppWindow().getLocationContext();
        LinearBounds b = new LinearBounds();
        b.setSpacing(5);
        UiContainer c = new UiContainer();
        c.name = "info-flow";
        infoFlowPanel = c;
        
        forecastPanel = new LiveWidget(app);
        children.add(forecastPanel);

        landscapePreview = new LandscapePreviewPanel(app);
        children.add(landscapePreview);

        MomentModel momentModel = landscapeContext.getMomentModel();
        weatherStatePanel = new WeatherStatePanel(momentModel);
        boolean showWeatherErrorFeedback = YoHost.getInstance().getRemoteConfigSettings().getBoolean("show_weather_error_feedback");
        // Error feedback is shown only when the remote config flag is set and the build is neither release
        // nor beta.
        weatherStatePanel.showWeatherErrorFeedback = showWeatherErrorFeedback && !DevFlags.isRelease && !DevFlags.isBeta;

        children.add(weatherStatePanel);
        weatherStatePanel.setHudReadConflict(app.getHudReadConflict());
        // Only in mode 1 is the panel editable and are the action and error listeners attached.
        boolean editable = owner.getAppWindow().mode() == 1;
        weatherStatePanel.setEditable(editable);
        if (editable) {
            weatherStatePanel.onAction.add(settingsListener);
            weatherStatePanel.onErrorAction.add(errorListener);
        }

        extraPanel = new ExtraPanel(app);
        UiManager uiManager = app.getStage().getUiManager();
        extraPanel.setFontStyle(uiManager.getSkin().getFontStyle());
        children.add(extraPanel);

        int size = children.size();
        // Each child gets both listeners and is added to the flow in list order.
        for (int i = 0; i < size; i++) {
            c = children.get(i);
            c.onVisibleChange.add(childVisibleListener);
            c.onResize.add(childResizeListener);
            infoFlowPanel.addChild(c);
        }

        app.getStageScreen().getSwipeController().onPress.add(swipeListener);
        
        app.changeDispatcher.add(changeListener);
        // Sets the initial visibility, since no change event has fired yet.
        updateVisibility();
    }

    private void refreshLayout() {
        infoFlowPanel.invalidate();
        app.invalidate();
        updateVisibility();
    }

    private void onChildVisibilityChanged(Event event) {
        refreshLayout();
    }

    private void onChildResized(Event event) {
        refreshLayout();
    }

    private void updateVisibility() {
        // The flow shows only in mode 0, when it is not hidden, and on a large screen or after the
        // tutorial. For example, on a phone with the tutorial incomplete it stays hidden in every
        // mode.
        boolean visible = FeatureCheck.isLarge() || GeneralOptions.INSTANCE.isTutorialComplete();
        visible = visible && app.getMode() == 0;
        visible = visible && !app.isInfoFlowHidden();
        infoFlowPanel.setVisible(visible);
    }

    public void dispose() {
        int n = children.size();
        for (int i = 0; i < n; i++) {
            UiContainer c = children.get(i);
            c.onVisibleChange.remove(childVisibleListener);
            c.onResize.remove(childResizeListener);
            // The layout owns its children and disposes them here.
            c.dispose();
        }
        children.clear();
        // children is null afterwards, so neither dispose nor layoutChildren may be called again.
        children = null;
        
        weatherStatePanel.onAction.remove(settingsListener);
        weatherStatePanel.onErrorAction.remove(errorListener);
        weatherStatePanel = null;
        forecastPanel = null;
        extraPanel = null;
        landscapePreview = null;
        app.changeDispatcher.remove(changeListener);
        app.getStageScreen().getSwipeController().onPress.remove(swipeListener);
    }

    public void layoutChildren(float top) {
        boolean isFeatureFlagsEnabled = FeatureFlags.enabled;
        float uiScale = app.getStage().getUiManager().getScale();
        LinearBounds b = new LinearBounds();
        b.setSpacing(5);
        UiContainer c = new UiContainer();
        c.name = "info-flow";
        // Gap and margin scale with the UI: at scale 2 they are 8 and 32.
        float gap = 4 * uiScale;
        float margin = 16 * uiScale;

        float screenWidth = app.getWidth();

        UiContainer liveButton = app.getLiveButtonController().getButton();

        if (liveButton.isVisible()) {
            app.getAppWindow().getMomentController().isLiveTransitionPending();
        }

        int n = children.size();
        // y0 is the top of the next child, and cursorY is the height stacked so far.
        float y0 = top;
        float cursorY = 0;
        boolean extraFeatureFlag = true;
        for (int i = 0; i < n; i++) {
            c = children.get(i);
            if (!c.isVisible()) {
                continue;
            }

            boolean isExtra = c == extraPanel && extraPanel.isVisible();

            // The default position centres the child horizontally on the screen.
            float originX = screenWidth / 2 - c.getWidth() / 2;
            boolean isTablet = FeatureCheck.isLarge();
            if (isTablet) {
                // On large screens, only the extra panel is stretched, to the screen width minus
                // four margins, starting two margins in. Other children stay centred.
                if (isExtra) {
                    extraPanel.setWidth(screenWidth - 4 * margin);
                    originX = 2 * margin;
                }
                if (extraFeatureFlag) {
                    extraFeatureFlag = false;
                }
            } else {
                UiContainer rightAnchor = app.getInspectorFolderController().getAnchor();
                TemperatureIndicator temperatureIndicator = app.getInspectorFolderController().getTemperatureIndicator();
                // When the inspector panel is closed, the temperature indicator becomes the
                // right-hand limit.
                if (!app.getInspectorFolderController().getPanelState().isOpen()) {
                    rightAnchor = temperatureIndicator;
                }

                // The distance from the anchor's left edge to the screen's right edge.
                float rightPadding = screenWidth - rightAnchor.getX();

                TimeIndicator indicator = app.getTimeIndicatorController().getIndicator();

                // The right edge of the time indicator, where the free space starts.
                float timeLabelWidth = indicator.getX() + indicator.getWidth();
                float paddingRight = 2 * margin;

                // Falls back to the row of the live button, then below it, then below the right anchor
                if (screenWidth - (timeLabelWidth + rightPadding + paddingRight) < c.getWidth()) {
                    // For example, at scale 2 with a 1000-wide screen, a time label ending at 300,
                    // rightPadding 200 and paddingRight 64, the free space is 436. A child 500
                    // wide does not fit, so the live button's row is tried next.
                    float liveButtonRight = liveButton.getX() + liveButton.getWidth();
                    y0 = liveButton.getY();
                    if (screenWidth - (liveButtonRight + rightPadding + paddingRight) < c.getWidth()) {
                        y0 = liveButton.getY() + liveButton.getHeight() + gap;
                        if (screenWidth - (rightPadding + 0 + paddingRight) < c.getWidth()) {
                            y0 = rightAnchor.getY() + rightAnchor.getHeight() + gap;
                            rightPadding = 0;
                        }
                    }
                }

                // The child is centred in the free space right of the time label, then kept left
                // of the anchor. Continuing the example with the anchor at 800: 300+32+218-250
                // gives 300, and since 800 exceeds 800-32, originX becomes 768-500 = 268.
                originX = timeLabelWidth + margin + (screenWidth - (timeLabelWidth + rightPadding + paddingRight)) / 2 - c.getWidth() / 2;
                if (c.getWidth() + originX > rightAnchor.getX() - margin)
                    originX = rightAnchor.getX() - margin - c.getWidth();
                // Clamped so that no child starts left of the screen.
                if (originX < 0) originX = 0;
                if (isExtra) {
                    // The extra panel is pinned at 200 scaled units and widened up to paddingRight
                    // short of the anchor.
                    originX = 200 * uiScale;
                    extraPanel.setWidth(rightAnchor.getX() - originX - paddingRight);
                }
            }

            // Positions are truncated to whole pixels.
            c.setX((int) originX);
            c.setY((int) y0);
            cursorY += c.getHeight() + gap;
            // The next child's top is recomputed from top and the stacked height, which drops any
            // row chosen by the fallback above.
            y0 = top + cursorY;
        }

        // The height is the sum of the visible children's heights plus one gap after each,
        // including the last.
        infoFlowPanel.setHeight(cursorY);
    }

    public void refresh() {
        updateVisibility();
    }

    /** The weather alerts' label under the HUD: none, as the weather server gives no alerts. */
    public UiControl getLabel() {
        return null;
    }

    public void setLabelY(float y) {
        UiControl label = getLabel();
        // Skipped while there is no label.
        if (label != null) label.setY(y);
    }

    /** The flow's panel, which the screen adds to its HUD. */
    public UiContainer getView() {
        return infoFlowPanel;
    }

    /** Stacks the flow's panels down from y. */
    public void setTopY(float y) {
        // The flow's panels stack down from y, as computed in layoutChildren.
        layoutChildren(y);
    }
}
