/*
 * Hosts a radar map screen that plays a timeline of precipitation frames over a map, with a
 * weather strip under it. doCreateView reads the intent extras, builds the WeatherOverlay, legend
 * and time control bar, and creates the MapView; onStart then loads the map asynchronously, and
 * its ready event calls initMap, which builds the TileOverlayController and subscribes to its
 * signals. When the controller reports frames ready, loadingListener fills the timeline, picks the
 * location and starts the weather load. From then on, seek-bar and play-button input drives the
 * controller, and controller signals move the seek bar, time badge and loading indicators.
 * onDestroyView sets isDestroyed, then releases and nulls the controller, map and overlay, so
 * delayed callbacks must check those fields.
 */
package app.radar;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.anim.Fades;
import base.BaseFragment;
import app.auth.AuthConfig;
import app.auth.AuthController;
import app.auth.AuthDataProvider;
import app.base.Checks;
import text.StringUtils;
import util.list.ListUtils;
import app.config.RadarAppContext;
import app.context.TileSource;
import core.AppContext;
import core.Logger;
import platform.DebugLog;
import core.DevFlags;
import core.ErrorReporter;
import kotlin.jvm.functions.Function1;
import app.geo.RadarFrame;
import app.geo.RadarTile;
import app.geo.RadarType;
import app.geo.Region;
import app.geo.RegionParser;
import app.geo.TileOverlayController;
import app.host.YoHost;
import locale.FeatureFlags;
import app.io.Streams;
import app.layers.LayerFactory;
import app.map.LatLng;
import app.map.LatLngBounds;
import app.map.MapProjection;
import app.map.MapView;
import app.map.MarkerOptions;
import app.map.ScreenPoint;
import app.maps.MapViewFactory;
import purchase.UnlockScreens;
import app.geo.LoadState;
import app.tile.TileGeometry;
import time.TimeUtils;
import app.timeline.TimelineValue;
import kotlin.Unit;
import app.util.DimensionUtils;
import app.util.FeatureCheck;
import app.weather.WeatherOverlay;
import app.widget.ProgressBars;
import viewutil.ViewUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import rs.lib.mp.event.EventListener;
import rs.weather.radar.foreca.model.AuthenticationData;
import rs.weather.radar.foreca.model.CapabilitiesData;

import yo.app.R;
import yo.lib.mp.model.LicenseManager;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.utils.GsonUtils;
import yo.radar.view.MapTouchInterceptView;
import yo.radar.view.RadarPlayButton;
import yo.radar.view.RadarTimeControlBar;
import yo.radar.view.TimeLineSeekBar;
import yo.radar.view.WeatherCellsBar;

public class RadarFragment extends BaseFragment {

    /**
     * Transparent view laid over the control bar; syncControlWrapperHeight sets its height, and
     * its touch listener turns drags that start outside the play button into timeline drags.
     */
    private View touchInterceptor;
    private RadarTimeControlBar timeControlBar;
    /**
     * The portrait top button; playButton points here by default, and bindControls replaces it
     * with the control bar's own button in landscape when play is allowed.
     */
    private RadarPlayButton topPlayButton;
    private RadarPlayButton playButton;

    private WeatherOverlay overlayManager;
    private TextView memInfoText;
    private TextView tileInfoText;
    private TextView timeBadgeView;
    private MapProjection mapProjection;
    /**
     * Filled from the extra_base_url extra in doCreateView, then handed to RadarAppContext and, in
     * initMap, to AuthConfig.
     */
    private String baseUrl = null;
    /**
     * Stays 1 when the intent carries no extra_api.
     */
    private int radarApi = 1;
    /**
     * Used only to re-post the debug memory and tile stats once a second.
     */
    private final Handler handler = new Handler();
    private TileOverlayController tileOverlayController;
    /**
     * Set first in onDestroyView so the repeating stats callbacks and the seek callbacks stop
     * touching views that no longer exist.
     */
    private boolean isDestroyed;
    private boolean isLandscape;
    /**
     * An errored tile claimed by the map touch filter; releaseInterceptedTile reads it once and
     * then clears it.
     */
    private RadarTile interceptedTile;
    private MapTouchInterceptView mapTouchInterceptView;
    private View legendView;
    /**
     * Replaced in doCreateView by the region parsed from extra_loc_cat, or from the United States
     * code when that extra is absent.
     */
    private Region locationCategory = Region.UNITED_STATES;
    private String resolvedLocationId;
    private MapView mapView;
    /**
     * Set at the end of initMap's camera setup and cleared in onDestroyView; onStart asks for a
     * new map only while it is false.
     */
    private boolean mapReady;
    /**
     * When true, initMap gives AuthConfig a data provider; otherwise AuthConfig gets only the base
     * URL.
     */
    private boolean useAuthentication = false;

    public RadarFragment() {
        // With instance retention off, a configuration change recreates the fragment, so the
        // orientation-dependent layout choices in doCreateView run again.
        setRetainInstance(false);
        setLogTag("RadarFragment");
    }

    /**
     * Returns a null Unit so the method fits the Kotlin function type that setOnZoomChanged
     * expects; the toast appears only when DevFlags.showToasts is on.
     */
    private Unit showZoomToast(Integer zoom) {
        if (DevFlags.showToasts) {
            Toast.makeText(getActivity(), "Zoom changed to " + zoom.toString(), Toast.LENGTH_SHORT).show();
        }
        return null;
    }

    /**
     * Handles the release of a touch the filter claimed, and expects interceptedTile to be set.
     * The tile is retried only if the release point still falls inside the tile's screen
     * rectangle, so lifting the finger elsewhere cancels the retry; the field is cleared either
     * way.
     */
    private void releaseInterceptedTile(MotionEvent event) {
        if (TileGeometry.INSTANCE.toScreenRect(this.mapProjection, this.interceptedTile.getBounds()).contains(event.getRawX(), event.getRawY())) {
            this.tileOverlayController.retryTile(this.interceptedTile);
        }
        this.interceptedTile = null;
    }

    // Mirrors the legend gradient for right-to-left layouts
    private void reverseForRtl(int[] colors) {
        // Swaps the array in place, so the caller's array is changed. With 10 colors it swaps
        // indices 0↔9, 1↔8 up to 4↔5; an odd length leaves the middle entry where it is.
        if (getResources().getBoolean(R.bool.is_rtl)) {
            for (int i = 0; i < colors.length / 2; i++) {
                int swap = colors[colors.length - 1 - i];
                colors[colors.length - 1 - i] = colors[i];
                colors[i] = swap;
            }
        }
    }

    /**
     * Builds the three legend sections (rain, sleet, snow), each a left-to-right gradient with
     * rounded corners and a translated title. On large screens the sleet section's bar is widened
     * to the larger of 60dp and the title width minus two content margins; for example, a 200px
     * title with 16px margins gives 168px when that exceeds 60dp.
     */
    private void setupLegend(View legend) {
        int[] sections = new int[]{R.id.section_1, R.id.section_2, R.id.section_3};
        // Each row matches by index both the sections array and the descriptions array, so all
        // three must keep the same length and order.
        int[][] colors = new int[][]{
                {-16719486, -16725931, -16734911, -16742601, -16749006, -16752856, -5376, -695296, -1376116, -8650628}
               ,{-14114, -7599511}
               ,{-12783366, -16449451}
        };
        String[] descriptions = new String[] {FeatureFlags.translate("Rain"), FeatureFlags.translate("Sleet"), FeatureFlags.translate("Snow")};
        for (int i = 0; i < sections.length; i++) {
            View section = legend.findViewById(sections[i]);
            View image = section.findViewById(R.id.image);

            int[] sectionColors = colors[i];
            // Reversed before the drawable is built, because GradientDrawable draws its colors in
            // array order from left to right.
            reverseForRtl(sectionColors);
            GradientDrawable backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, sectionColors);
            backgroundDrawable.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.radar_legend_corner_radius));
            image.setBackground(backgroundDrawable);
            TextView title = (TextView)section.findViewById(R.id.title);
            title.setText(descriptions[i]);
            if (i == 1 && FeatureCheck.isLarge()) {
                // Measuring with 0,0 (an unspecified spec) gives the title's natural width even
                // though layout has not run yet.
                title.measure(0,0);
                int titleWidth = title.getMeasuredWidth();
                ViewGroup.LayoutParams imageParams = image.getLayoutParams();

                int margin = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
                imageParams.width = Math.max(DimensionUtils.dpToPxInt(getActivity(), 60), titleWidth - margin * 2);

                image.setLayoutParams(imageParams);
            }
        }
    }

    /**
     * Copies the control wrapper's current height onto the touch interceptor so it covers the
     * controls exactly; if this runs before layout, the height read can be 0. In landscape it also
     * reveals the legend.
     */
    private void syncControlWrapperHeight() {
        View controlWrapper = findView(R.id.control_wrapper);

        ViewGroup.LayoutParams interceptorSize = touchInterceptor.getLayoutParams();
        interceptorSize.height = controlWrapper.getHeight();
        touchInterceptor.setLayoutParams(interceptorSize);

        if (isLandscape) {
            legendView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows or hides the spinner. The horizontal progress section gets a semi-transparent grey
     * background for unlimited licenses and color 0 (fully transparent) otherwise.
     */
    private void setLoading(boolean loading) {
        ProgressBar progressBar = (ProgressBar) findView(R.id.progress_bar);
        ProgressBars.setTint(progressBar, R.color.radar_progress_color);
        ViewUtils.setVisible(progressBar, loading);
        FragmentActivity activity = getActivity();
        findView(R.id.horizontal_progress_section)
                .setBackgroundColor(YoModel.INSTANCE.getLicenseManager().isUnlimited()
                ? ContextCompat.getColor(activity, R.color.radar_grey_transparent) : 0);
    }

    /**
     * Shown through a post from onTileError, centered on screen.
     */
    private void showNetworkError() {
        Toast toast = Toast.makeText(getActivity(),
                FeatureFlags.translate("Network error"), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Divides byte counts by 1048576 to get megabytes, so a 268435456-byte heap limit shows as
     * 256MB. maxMemory is the heap ceiling and totalMemory is the heap currently reserved.
     */
    private void showMemoryStats() {
        String data = "Memmory stats.\n"
                + "Total: " + Runtime.getRuntime().maxMemory()/1048576 + "MB\n"
                + "Consumed: " + Runtime.getRuntime().totalMemory()/1048576 + "MB\n"
                + "Sample support team.";

        memInfoText.setText(data);

        // Re-runs itself every 1000 ms through refreshMemoryStats; the loop ends only when
        // isDestroyed becomes true.
        handler.postDelayed(() -> refreshMemoryStats(), 1000);
    }

    private void refreshMemoryStats() {
        if (isDestroyed) return;
        showMemoryStats();
    }

    private void showTileStats() {
        // Reports zero counts while there is no controller, which is the case before the map is
        // ready and after onDestroyView.
        int tileCount = tileOverlayController == null ? 0 : tileOverlayController.getTileCount();
        int requestCount = tileOverlayController == null ? 0 : tileOverlayController.getRequestCount();

        String data = "Tiles stats.\n"
                + "total count: " + tileCount + "\n"
                + "request count: " + requestCount;

        tileInfoText.setText(data);

        handler.postDelayed(() -> refreshTileStats(), 1000);
    }

    private void refreshTileStats() {
        if (isDestroyed) return;
        showTileStats();
    }

    /**
     * Runs when the map reports ready. It disables zoom controls, applies the night style in night
     * mode, centers the camera at zoom 6 on the lat/long extras (or the default coordinates),
     * marks that spot, then builds the auth setup and tile controller, wires every controller
     * signal and the touch filter, and binds the debug buttons.
     */
    public void initMap(MapView view) {
        mapView = view;
        view.getUISettings().setZoomControlsEnabled(false);
        mapProjection = mapView.getMapProjection();
        if (getResources().getBoolean(R.bool.isNightMode)) {
            mapView.loadStyle(R.raw.mapstyle_night);
        }
        // Without an intent the method stops here, so mapReady stays false and no controller is
        // created; later controller callers then see null.
        if (getIntent() == null) return;
        LatLng initPosition = new LatLng(getIntent().getDoubleExtra("extra_lat", 40.705311),
                getIntent().getDoubleExtra("extra_long", -74.2581954));
        mapView.moveCamera(initPosition, 6);

        DebugLog.log("YoRadar::RadarFragment", "onMapReady: locationCat=%s", this.locationCategory);
        mapReady = true;
        LatLng markerPosition = new LatLng(initPosition.getLatitude(), initPosition.getLongitude());
        MarkerOptions options = new MarkerOptions(R.drawable.ic_map_marker_blue, markerPosition, 0.9f);
        mapView.addMarkerFromResource(options);
        AuthConfig authData = new AuthConfig(baseUrl);
        // The provider hands out a random UUID token with expiresIn of 86400 (24*60*60) and the
        // current time in milliseconds, and reads capabilities from the bundled asset through
        // loadCapabilities.
        if (useAuthentication) {
            authData.setDataProvider(new AuthDataProvider() {
                @Override
                public AuthenticationData getAuthenticationData() {
                    AuthenticationData authData = new AuthenticationData();
                    authData.accessToken = UUID.randomUUID().toString();
                    authData.expiresIn = 24 * 60 * 60;
                    authData.timestamp = System.currentTimeMillis();
                    return authData;
                }

                @Override
                public CapabilitiesData getCapabilitiesData() {
                    return loadCapabilities();
                }
            });
        }

        AuthController authController = new AuthController(authData);
        TileSource tileSource = new TileSource(authController, mapView.getApplyTransparencyToTiles());
        boolean showToasts = DevFlags.showToasts;

        // The controller uses the region parsed in doCreateView and radarApi. Every signal below
        // is subscribed before reloadTiles starts work, so the first frame, error and loading
        // events reach this fragment.
        tileOverlayController = new TileOverlayController(mapView, locationCategory, radarApi, tileSource);
        tileOverlayController.setBaseLayer(LayerFactory.create(requireActivity(), false));
        tileOverlayController.setOverlayLayer(LayerFactory.create(requireActivity(), true));
        tileOverlayController.frameChangeSignal.add(this::seekToFrame);
        tileOverlayController.playbackStopSignal.add(this::onPlaybackStopped);
        tileOverlayController.progressSignal.add(this::onTimelineProgress);
        tileOverlayController.setOnZoomChanged(this::showZoomToast);

        // Claims a touch by returning true only when the map point under the finger belongs to a
        // tile in ERROR state and the raw touch lies inside that tile's screen rectangle. The
        // claimed tile is stored for releaseInterceptedTile, and the Point instance is reused
        // across touches.
        mapTouchInterceptView.touchFilter = new Function1<MotionEvent, Boolean>() {
            private final Point point = new Point();

            @Override
            public Boolean invoke(MotionEvent touchEvent) {
                point.set(Math.round(touchEvent.getX()), Math.round(touchEvent.getY()));
                // Turns view-local coordinates into a LatLng, and the tile lookup is limited to
                // the visible map bounds.
                LatLng latLng = mapProjection.fromScreenLocation(new ScreenPoint(point.x, point.y));
                LatLngBounds bounds = mapView.getVisibleRegion().getLatLngBounds();
                RadarTile tile = tileOverlayController.findTile(latLng, bounds);
                if (tile == null || tile.getState() != LoadState.ERROR) return false;
                DebugLog.warn("YoRadar::RadarFragment", "hasInterceptingTile: tile=${params}");
                if (TileGeometry.INSTANCE.toScreenRect(mapProjection, tile.getBounds()).contains(touchEvent.getRawX(), touchEvent.getRawY())) {
                    interceptedTile = tile;
                    DebugLog.warn("YoRadar::RadarFragment", "intercepting tile touch");
                    return true;
                }
                return false;
            }
        };

        this.mapTouchInterceptView.interceptedTouchSignal.subscribe(touch -> releaseInterceptedTile(touch));

        tileOverlayController.errorSignal.add(this::onTileError);
        tileOverlayController.loadingStartSignal.add(this::onLoadingStarted);
        tileOverlayController.loadingFinishSignal.add(this::onLoadingFinished);

        // Uses the loadingListener field rather than a lambda so onDestroyView can remove this
        // exact instance.
        tileOverlayController.framesReadySignal.addListener(loadingListener);
        tileOverlayController.getWorkStartedSignal().addListener(new EventListener<Object>() {
            @Override
            public void onEvent(Object o) {
            }
        });
        tileOverlayController.getWorkFinishedSignal().addListener(new EventListener<Object>() {
            @Override
            public void onEvent(Object o) {
            }
        });

        // Starts loading tiles; overlayManager receives its controller reference only after this
        // call.
        tileOverlayController.reloadTiles();
        overlayManager.tileOverlayController = tileOverlayController;

        findView(R.id.reset_tiles).setOnClickListener(this::onResetTilesClick);
        findView(R.id.show_debug_tiles).setOnClickListener(this::onDebugTilesClick);
        findView(R.id.zoom_in).setOnClickListener(this::onZoomInClick);
        findView(R.id.zoom_out).setOnClickListener(this::onZoomOutClick);
        findView(R.id.test1).setOnClickListener(this::onToggleTestTiles);
        findView(R.id.dump_state).setOnClickListener(this::onDumpStateClick);
    }
    /**
     * Runs when the controller has frames. It sets up the timeline, selects the location given by
     * resolvedLocationId for the weather overlay, syncs the interceptor height, starts the weather
     * load, and marks the play button ready; the spinner is hidden at once if weather is already
     * loaded.
     */
    private final EventListener<Object> loadingListener = new EventListener<Object>() {
        @Override
        public void onEvent(Object o) {
            Checks.assertNotNull(tileOverlayController, "myTileOverlayController is null already");
            // The controller can already be null here if the view was destroyed while frames were
            // still loading; the error is logged with the process flag and the event is dropped.
            if (tileOverlayController == null) {
                String message = String.format("%s, isMain=%b", "myTileOverlayController is null already", AppContext.getInstance().isMainProcess());
                Logger.error(new IllegalStateException(message));
                return;
            }
            // A timeline needs at least two frames, because setupTimeline divides each index by
            // size-1, which would be 0 for a single frame.
            if (tileOverlayController.getFrames().size() <= 1) return;
            // Null stands in as the Kotlin Unit result of the callback below.
            Unit unitValue = null;
            LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
            Location location = new Location(locationManager);
            location.select(resolvedLocationId);

            overlayManager.location = location;
            configureTimeline();
            syncControlWrapperHeight();

            TimeLineSeekBar timeLineView = timeControlBar.getTimeLineSeekBar();
            overlayManager.setOnLoadingStarted(() -> {
                timeLineView.setState(TimeLineSeekBar.State.LOADING_WEATHER);
                return unitValue;
            });

            overlayManager.loadWeather();

            playButton.setReadyState();

            overlayManager.setOnLoadingError(() -> showLoadError());

            // When weather is not loaded yet, the listener sets the LOADED state on the first
            // change.
            if (!overlayManager.getLoadedState().getValue())
                overlayManager.getLoadedState().addListener(o2 -> showLoaded(timeLineView, o2));
            else
                setLoading(false);
        }

        // Disposes the loaded-state value on the first notification so it fires once; it sets
        // LOADED whatever the success flag says.
        private void showLoaded(TimeLineSeekBar view, Boolean success) {
            overlayManager.getLoadedState().dispose();
            view.setState(TimeLineSeekBar.State.LOADED);
        }

        // Returns a null Unit to match the Kotlin callback type; the timeline shows the
        // weather-loading error state.
        private Unit showLoadError() {
            timeControlBar.getTimeLineSeekBar().setState(TimeLineSeekBar.State.ERROR_LOADING_WEATHER);
            return null;
        }


    };

    /**
     * Marks the timeline loaded, gives it the location's time zone so labels match
     * updateTimeBadge, fills its values, subscribes play and pause, and attaches the weather cells
     * bar before asking the control wrapper to lay out again.
     */
    private void configureTimeline() {
        TimeLineSeekBar timeLineView = timeControlBar.getTimeLineSeekBar();
        timeLineView.setState(TimeLineSeekBar.State.LOADED);
        timeLineView.timeZone = overlayManager.location.getInfo().getTimeZone();
        setupTimeline();

        playButton.playSignal.subscribe(this::onPlayRequested);

        playButton.pauseSignal.subscribe(this::onPauseRequested);

        WeatherCellsBar weatherCellsBar = timeLineView.getWeatherCellsBar();
        overlayManager.attachCellsBar(weatherCellsBar);
        findView(R.id.control_wrapper).requestLayout();
    }

    /**
     * Called by the controller's frame-change signal during playback. setProgress here feeds back
     * into onProgressChanged with fromUser false.
     */
    public void seekToFrame(int index) {
        if (isDestroyed) return;
        if (timeControlBar != null) {
            timeControlBar.getTimeLineSeekBar().setProgress(index);
        }
    }

    /**
     * Hides the badge and resets the play button when playback stops; the button is touched only
     * after the controls have been bound.
     */
    private void onPlaybackStopped(Object unit) {
        hideTimeBadge();
        if (timeControlBar != null)
            playButton.setActionState(RadarPlayButton.ActionState.ACTION_PLAY);
    }

    /**
     * Reads the seek bar's current position so the badge shows the frame the controller is
     * reporting progress on.
     */
    private void onTimelineProgress(Object unit) {
        updateTimeBadge(timeControlBar.getTimeLineSeekBar().getSeekBarWithLabel().getProgress());
    }

    /**
     * The index must be valid in the controller's frame list. The time is formatted in the
     * selected location's time zone, and live frames read LIVE except for the NWS_RADAR type,
     * which always shows the clock time.
     */
    private void updateTimeBadge(int index) {
        RadarFrame tile = tileOverlayController.getFrames().get(index);
        long dateTimestamp = tile.getTime();
        float timeZone = overlayManager.location.getInfo().getTimeZone();
        String time = TimeLineSeekBar.formatTime(TimeUtils.formatInZone(dateTimestamp, timeZone));
        if (tileOverlayController.getRadarType() != RadarType.NWS_RADAR && tile.isLive) {
            time = FeatureFlags.translate("LIVE");
        }

        timeBadgeView.setText(time);
        timeBadgeView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds one TimelineValue per frame, using index/(size-1) as its position. For 5 frames the
     * positions are 0, 0.25, 0.5, 0.75 and 1, and because max is size-1 the seek progress equals
     * the frame index. The initial progress is the live frame's index.
     */
    private void setupTimeline() {
        TimeLineSeekBar timeLineView = timeControlBar.getTimeLineSeekBar();
        List<RadarFrame> g = tileOverlayController.getFrames();
        if (g.isEmpty()) return;
        ArrayList<TimelineValue> values = new ArrayList<>();
        String strLive = FeatureFlags.translate("LIVE");
        int liveIndex = ListUtils.indexOf(g, new ListUtils.Matcher<RadarFrame>() {
            @Override
            protected boolean matches() {
                return getItem().isLive;
            }
        });

        timeLineView.setMax(g.size() - 1);
        ListUtils.forEachIndexed(g, new ListUtils.IndexedAction<RadarFrame>() {
            @Override
            public void run() {
                String title;
                if (item.isLive) {
                    title = strLive;
                } else {
                    title = TimeLineSeekBar.formatTime(TimeUtils.formatInZone(item.getTime(), overlayManager.location.getInfo().getTimeZone()));
                }
                float proportion = (float)index / (g.size() - 1);
                values.add(new TimelineValue(title, item.isLive, item.getTime(), proportion));
            }
        });

        timeLineView.setValues(values);
        timeLineView.setProgress(liveIndex);
        timeLineView.setProgressChangeListener(new TimeLineSeekBar.ProgressChangeListener() {
            // Starts at 0 and skips callbacks that repeat the last progress, so a first report of
            // 0 is ignored.
            private int lastProgress;

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                onTrackingStarted(seekBar);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (lastProgress == progress) return;

                lastProgress = progress;
                onTimelineProgressChanged(seekBar, progress, fromUser);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onTrackingStopped(seekBar);
            }
        });
    }

    private void onPlayRequested(Object unit) {
        tileOverlayController.play();
    }

    private void onPauseRequested(Object unit) {
        tileOverlayController.pause();
    }

    /**
     * A user move seeks the controller to that frame and resets the button to its play action. The
     * badge is updated on user moves and, during programmatic moves, only while the controller is
     * idle.
     */
    public void onTimelineProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (isDestroyed) return;
        if (fromUser) {
            RadarFrame tileFrame = tileOverlayController.getFrames().get(progress);
            tileOverlayController.seekTo(tileFrame);
            playButton.setActionState(RadarPlayButton.ActionState.ACTION_PLAY);
        }
        // null once the view has been destroyed
        if (tileOverlayController == null) return;
        if (tileOverlayController.isIdle() || fromUser) {
            updateTimeBadge(progress);
        }
    }

    /**
     * Tells the controller a manual seek has begun, before any progress changes arrive.
     */
    public void onTrackingStarted(SeekBar seekBar) {
        DebugLog.log("YoRadar::RadarFragment", "onStartTackingTouch");
        tileOverlayController.onSeekStart();
    }

    /**
     * Fades the badge and tells the controller the manual seek is over.
     */
    public void onTrackingStopped(SeekBar seekBar) {
        DebugLog.log("YoRadar::RadarFragment", "onStopTrackingTouch");
        hideTimeBadge();
        tileOverlayController.onSeekEnd();
    }

    /**
     * Fades only a visible badge, so repeated stop events don't restart the animation.
     */
    private void hideTimeBadge() {
        if (timeBadgeView.getVisibility() == View.VISIBLE) {
            Fades.fadeOut(timeBadgeView);
        }
    }

    /**
     * Reads the intent extras before anything that uses them, then builds the overlay, legend and
     * controls. The order matters: topPlayButton must be assigned before bindControls, which may
     * replace playButton and sets topPlayButton's visibility, and bindControls must assign
     * timeBadgeView before it is tinted.
     */
    @Override
    public View doCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        radarApi = getIntent().getIntExtra("extra_api", 1);
        resolvedLocationId = getIntent().getStringExtra("extra_resolved_location_id");
        baseUrl = getIntent().getStringExtra("extra_base_url");
        String networkId = getIntent().getStringExtra("extra_network_id");
        String contentProviderId = getIntent().getStringExtra("extra_content_provider_id");
        // Passes the endpoint, network and content-provider ids from the intent to the shared
        // RadarAppContext.
        RadarAppContext.INSTANCE.setWeatherData(baseUrl, networkId, contentProviderId);
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        overlayManager = new WeatherOverlay();
        overlayManager.setLandscape(isLandscape);
        String locationCat;
        if (getIntent().hasExtra("extra_loc_cat")) {
            locationCat = getIntent().getStringExtra("extra_loc_cat");
        } else {
            locationCat = Region.UNITED_STATES.getCode();
        }
        locationCategory = RegionParser.parse(locationCat);
        Logger.info(StringUtils.concat("radarApi=", Integer.toString(radarApi), "locationCat=", locationCat, "locationId=", resolvedLocationId));
        Button buyButton = (Button) findView(R.id.buy_button);

        LicenseManager licenseManager = YoModel.INSTANCE.getLicenseManager();
        // Shows the buy button only when the license is not unlimited.
        if (!licenseManager.isUnlimited()) {
            buyButton.setText(FeatureFlags.translate("Get Full Version"));
            buyButton.setVisibility(View.VISIBLE);
            buyButton.setOnClickListener(this::onBuyClick);
        }

        FragmentActivity activity = getActivity();
        // Only the view wrapper is created here; onStart loads the map, and the ready event then
        // reaches initMap.
        mapView = MapViewFactory.getInstance().create(requireActivity());
        mapView.getOnMapReady().addListener(this::onMapReadyEvent);
        mapTouchInterceptView = (MapTouchInterceptView) findView(R.id.map_toch_intercept_view);
        DebugLog.enabled = true;
        DebugLog.debug = DevFlags.isDebug;
        DebugLog.log("YoRadar::RadarFragment", "onCreate: api url: %s", baseUrl);

        // Shows the debug panel and starts both once-a-second stats loops, which run until
        // isDestroyed is set.
        if (DevFlags.isDebug) {
            View debugInfoSection = findView(R.id.debug_info);
            debugInfoSection.setVisibility(View.VISIBLE);
            memInfoText = (TextView) findView(R.id.tv_meminfo);
            showMemoryStats();
            tileInfoText = (TextView) findView(R.id.tv_tile_info);
            showTileStats();
        }

        setLoading(false);

        topPlayButton = (RadarPlayButton)findView(R.id.top_button);
        playButton = topPlayButton;
        legendView = findView(R.id.control_bar_legend);
        // Landscape swaps in the bottom legend and hides the top play button.
        if (isLandscape) {
            legendView = findView(R.id.landscape_mode_bottom_legend);
            topPlayButton.setVisibility(View.GONE);
        }

        legendView.setVisibility(View.VISIBLE);
        setupLegend(legendView);

        bindControls();

        Drawable badgeBackground = ContextCompat.getDrawable(activity, R.drawable.ic_round_rect);
        int badgeBackgroundColor = ContextCompat.getColor(getActivity(), R.color.radar_grey_transparent);
        tintBackground(timeBadgeView, badgeBackground, badgeBackgroundColor);

        TimeLineSeekBar timeLineSeekBar = timeControlBar.getTimeLineSeekBar();
        View view = findView(R.id.touch_interceptor);
        // Turns a press outside the play button into a timeline drag, unless the seek bar claims
        // that touch itself. While a drag is active, move events drag the seek bar and the up
        // event ends the drag; other events during a drag are consumed with no effect.
        view.setOnTouchListener(new View.OnTouchListener() {
            private boolean isDragging;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Events other than a press are ignored unless a drag is already in progress.
                if (event.getAction() != MotionEvent.ACTION_DOWN && !this.isDragging) {
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (isOutsidePlayButton(event)) {
                            // Returning false lets the seek bar handle touches it owns directly.
                            if (timeControlBar.getTimeLineSeekBar().handlesTouch(event))
                                return false;
                            this.isDragging = true;
                            timeLineSeekBar.startDrag();
                            timeLineSeekBar.dragTo(event);
                            return true;
                        }
                        return false;

                    case MotionEvent.ACTION_MOVE:
                        timeLineSeekBar.dragTo(event);
                        break;

                    case MotionEvent.ACTION_UP:
                        this.isDragging = false;
                        timeLineSeekBar.stopDrag();
                        break;
                }

                return true;
            }
        });

        touchInterceptor = view;
        playButton.setLoadingState();
        return null;
    }

    /**
     * Compares the event's raw coordinates with the play button's global visible rectangle.
     */
    private boolean isOutsidePlayButton(MotionEvent touchEvent) {
        Rect rect = new Rect();
        playButton.getGlobalVisibleRect(rect);
        return !rect.contains((int) touchEvent.getRawX(), (int) touchEvent.getRawY());
    }

    /**
     * Finds the control bar and the orientation's time badge, and decides where play lives. Play
     * is allowed in debug builds or with an unlimited license: in landscape it sits in the control
     * bar, in portrait it is the top button, and without permission neither is shown. It also
     * hooks the tile and weather retry signals.
     */
    private void bindControls() {
        this.timeControlBar = (RadarTimeControlBar) findView(R.id.control_bar);
        View bottomSection = findView(R.id.bottom_section);
        bottomSection.setVisibility(View.VISIBLE);

        timeBadgeView = (TextView)findView(R.id.portrait_time_badge);
        if (isLandscape) {
            timeBadgeView = (TextView)findView(R.id.landscape_time_badge);
        }

        TimeLineSeekBar timeLineView = timeControlBar.getTimeLineSeekBar();
        overlayManager.cellsBar = timeLineView.getWeatherCellsBar();

        LicenseManager licenseManager = YoModel.INSTANCE.getLicenseManager();
        boolean isPaid = DevFlags.isDebug || licenseManager.isUnlimited();
        boolean isPlayVisible = isLandscape && isPaid;
        timeControlBar.setPlayVisible(isPlayVisible);
        if (isPlayVisible) {
            playButton = timeControlBar.getPlayButton();
        }

        (topPlayButton).setVisibility(!isLandscape && isPaid ? View.VISIBLE : View.GONE);

        // Waits for the bottom section's first layout so the cells bar refreshes with real
        // dimensions.
        ViewUtils.doOnLayout(bottomSection, () -> updateWeatherCells(timeLineView));

        DebugLog.log("YoRadar::RadarFragment", "onRetry");
        timeLineView.retrySignal.add(this::reloadTiles);

        timeLineView.weatherRetrySignal.add(this::refreshOverlay);
    }

    /**
     * Returns a null Unit to fit the Kotlin callback that doOnLayout takes.
     */
    private Unit updateWeatherCells(TimeLineSeekBar timeLineView) {
        WeatherCellsBar weatherCellsBar = timeLineView.getWeatherCellsBar();
        overlayManager.attachCellsBar(weatherCellsBar);
        weatherCellsBar.refresh();
        return null;
    }

    /**
     * Copies the drawable through its constant state and mutates it, so the color change does not
     * spread to other users of the same resource. A drawable that is not a GradientDrawable leaves
     * the background unchanged.
     */
    private static void tintBackground(View view, Drawable drawable, int color) {
        Drawable wrapDrawable = drawable.getConstantState().newDrawable().mutate();
        if (!(wrapDrawable instanceof GradientDrawable)) return;
        GradientDrawable gradientDrawable = (GradientDrawable) wrapDrawable;
        gradientDrawable.setColor(color);
        view.setBackground(gradientDrawable);
    }

    /**
     * Retries only the weather strip load, on the timeline's weather retry signal.
     */
    private void refreshOverlay(Object unit) {
        overlayManager.loadWeather();
    }


    /**
     * Retries all radar tiles, on the timeline's retry signal.
     */
    private void reloadTiles(Object unit) {
        tileOverlayController.reloadTiles();
    }

    /**
     * Shows the map service error dialog when the service is unavailable.
     */
    private boolean checkMapService() {
        if (!this.mapView.isMapServiceAvailable()) {
            this.mapView.showErrorDialog();
            return true;
        }
        return true;
    }


    /**
     * Requests async map creation into R.id.map only while no map is ready; the result arrives at
     * onMapReadyEvent.
     */
    @Override
    public void onStart() {
        super.onStart();
        boolean hasService = checkMapService();
        if (!mapReady && hasService) {
            mapView.createMapAndLoadAsync(R.id.map);
        }
        mapView.onStart();
    }

    /**
     * Pauses all tile work and resets the play button; the null checks cover stops that happen
     * before the map is ready.
     */
    @Override
    public void onStop() {
        if (tileOverlayController != null) {
            tileOverlayController.pauseAll();
        }
        if (timeControlBar != null) {
            playButton.setActionState(RadarPlayButton.ActionState.ACTION_PLAY);
        }
        mapView.onStop();
        super.onStop();
    }

    /**
     * Sets isDestroyed first so pending callbacks stop, removes the frames listener before the
     * controller is released and nulled, and resets mapReady so a recreated view loads a new map.
     */
    @Override
    public void onDestroyView() {
        DebugLog.log("YoRadar::RadarFragment", "onDestroyView");
        isDestroyed = true;
        ErrorReporter.setKey("myIsDestroyed", true);
        if (tileOverlayController != null) {
            tileOverlayController.framesReadySignal.removeListener(loadingListener);
            tileOverlayController.release();
            tileOverlayController = null;
        }

        mapTouchInterceptView.interceptedTouchSignal.removeAll();
        mapTouchInterceptView.touchFilter = null;
        if (mapView != null) {
            mapView.dispose();
        }
        mapView = null;
        mapReady = false;
        if (overlayManager != null) {
            overlayManager.dispose();
            overlayManager = null;
        }
        super.onDestroyView();
    }

    /**
     * Reads the bundled capabilities JSON and parses it with Gson; an IOException is rethrown as
     * an Error.
     */
    private CapabilitiesData loadCapabilities() {
        try {
            InputStream inputStream = getActivity().getAssets().open("radar/capabilities_response.json");
            byte[] jsonBytes = Streams.readBytes(inputStream);

            return (CapabilitiesData)GsonUtils.fromJson(new String(jsonBytes), CapabilitiesData.class);
        } catch (IOException e) {
            throw new Error(e);
        }
    }

    /**
     * Bridges the map ready event to initMap, ignoring the event's flag.
     */
    private void onMapReadyEvent(Boolean r) {
        initMap(mapView);
    }

    /**
     * Only switches the controller's debug state off.
     */
    private void onToggleTestTiles(View view) {
        tileOverlayController.debugState.isActive = false;
    }

    private void onDumpStateClick(View view) {
        tileOverlayController.dumpState();
    }

    private void onDebugTilesClick(View view) {
        tileOverlayController.showDebugTiles();
    }

    private void onZoomInClick(View view) {
        tileOverlayController.zoomIn();
    }

    private void onZoomOutClick(View view) {
        tileOverlayController.zoomOut();
    }

    private void onResetTilesClick(View view) {
        tileOverlayController.resetTiles();
    }

    private void onLoadingFinished(Object progress) {
        DebugLog.log("YoRadar::RadarFragment", "onLoadingFinished");
        setLoading(false);
    }

    private void onLoadingStarted(String url) {
        DebugLog.log("YoRadar::RadarFragment", "onLoadingStarted: %s", url);
        setLoading(true);
    }

    /**
     * Ignored once the fragment is detached. Otherwise it stops the spinner, puts the timeline in
     * its ERROR state, and posts the network toast to the control bar's queue.
     */
    private void onTileError(Object tileFrame) {
        if (getActivity() == null) return;

        setLoading(false);
        timeControlBar.getTimeLineSeekBar().setState(TimeLineSeekBar.State.ERROR);
        timeControlBar.post(this::showNetworkError);
    }

    /**
     * Opens the unlock screen with the 3 passed here.
     */
    private void onBuyClick(View view) {
        UnlockScreens.INSTANCE.openUnlock(getActivity(), 3);
    }
}
