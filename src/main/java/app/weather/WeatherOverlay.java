package app.weather;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import app.geo.RadarFrame;
import app.geo.TileOverlayController;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ObservableValue;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.weather.ForecastWeather;
import yo.lib.mp.model.weather.WeatherInterval;
import yo.lib.mp.model.weather.part.Precipitation;
import yo.radar.view.WeatherCellsBar;

/**
 * The forecast of the radar's location along the radar's timeline: loads it from the weather
 * server and fills the cells bar with the intervals between the first and the last frame (in
 * landscape, where there is room, with their temperatures).
 */
public final class WeatherOverlay {
    /**
     * ARGB colours: dry cells are faint white (alpha 0x40), rain and snow are strong (alpha 0xC0).
     */
    private static final int COLOR_DRY = 0x40FFFFFF;
    private static final int COLOR_RAIN = 0xC000A0FF;
    private static final int COLOR_SNOW = 0xC0FFFFFF;

    public WeatherCellsBar cellsBar;
    public TileOverlayController tileOverlayController;
    public Location location;
    private boolean landscape;
    /**
     * Stays false from each loadWeather() until a change without an error arrives.
     */
    private final ObservableValue<Boolean> loadedState = new ObservableValue<>(false);
    private Function0<Unit> onLoadingStarted;
    private Function0<Unit> onLoadingError;
    private ForecastWeather forecast;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final EventListener<Object> forecastListener = e -> onForecastChange();

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    public void setOnLoadingStarted(Function0<Unit> callback) {
        onLoadingStarted = callback;
    }

    public void setOnLoadingError(Function0<Unit> callback) {
        onLoadingError = callback;
    }

    /** Whether the forecast has loaded. */
    public ObservableValue<Boolean> getLoadedState() {
        return loadedState;
    }

    public void attachCellsBar(WeatherCellsBar bar) {
        cellsBar = bar;
        updateCells();
    }

    /** Takes the location's forecast: the one there, or the one loading, or a new load. */
    public void loadWeather() {
        if (location == null) return;
        // The listener is added only once, to the forecast of the location at the first call;
        // dispose() removes it.
        if (forecast == null) {
            forecast = location.weather.forecast;
            forecast.getOnChange().add(forecastListener);
        }
        // Loading state is reset before the early return, so a caller that reloads during a
        // running task still sees "loading".
        loadedState.setValue(false);
        if (onLoadingStarted != null) onLoadingStarted.invoke();
        // While a weather task runs, no second load starts here.
        if (location.weather.getWeatherTask() != null) return;
        // a forecast already there comes as a load does: after the caller has set up
        if (!forecast.getIntervals().isEmpty() && forecast.getError() == null) handler.post(this::onForecastChange);
        else forecast.loadWeather(true);
    }

    private void onForecastChange() {
        // A call posted before dispose() finds forecast null and does nothing.
        if (forecast == null) return;
        if (forecast.getError() != null) {
            if (onLoadingError != null) onLoadingError.invoke();
            return;
        }
        updateCells();
        loadedState.setValue(true);
    }

    private void updateCells() {
        if (cellsBar == null || tileOverlayController == null || forecast == null) return;
        List<RadarFrame> frames = tileOverlayController.getFrames();
        // Fewer than two frames give no time span to map intervals onto, so the bar is left as it
        // is.
        if (frames.size() < 2) return;
        long first = frames.get(0).getTime();
        float span = frames.get(frames.size() - 1).getTime() - first;
        List<WeatherCellsBar.Cell> cells = new ArrayList<>();
        for (WeatherInterval interval : forecast.getIntervals()) {
            // Times become fractions of the frame span. With first = 0 and span = 3600000, an
            // interval 1800000..5400000 gives start 0.5 and end min(1, 1.5) = 1.
            float start = Math.max(0f, (interval.getStart() - first) / span);
            float end = Math.min(1f, (interval.getEnd() - first) / span);
            // Intervals wholly before the first frame or after the last are dropped.
            if (end <= start) continue;
            Precipitation precipitation = interval.getWeather().sky.precipitation;
            int color = !precipitation.have() ? COLOR_DRY : precipitation.isSnow() ? COLOR_SNOW : COLOR_RAIN;
            float t = interval.getWeather().temperature.getValue();
            // A label appears only in landscape with a known temperature, rounded: 12.6 shows
            // "13°".
            String label = landscape && !Float.isNaN(t) ? Math.round(t) + "°" : null;
            cells.add(new WeatherCellsBar.Cell(start, end, color, label));
        }
        // An empty list clears the bar.
        cellsBar.setCells(cells);
        cellsBar.refresh();
    }

    public void dispose() {
        if (forecast != null) forecast.getOnChange().remove(forecastListener);
        forecast = null;
        loadedState.dispose();
        onLoadingStarted = null;
        onLoadingError = null;
    }
}
