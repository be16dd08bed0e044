package yo.lib.gl.ui.forecastPanel;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.color.Hsl;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.UiComponent;
import rs.lib.mp.pixi.SolidRect;
import rs.lib.mp.pixi.TextureMovieClip;
import rs.lib.mp.time.Moment;
import time.TimeUtils;
import yo.lib.gl.ui.timeBar.TimeBar;
import yo.lib.mp.gl.core.CoreStage;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.weather.WeatherInterval;

/**
 * The days of the forecast in a row of tiles: today, then each day that the forecast reaches. The
 * tile of the panel's moment's day is selected; a tap on a tile moves the moment to its day. Past
 * the limited day count (a free licence), the tiles show a lock instead of the weather. The theme
 * gives the tiles' skins and fonts, and the panel's background.
 */
public class ForecastPanel extends UiComponent {
    private static final long DAY = TimeUtils.DAY_MS;

    public int sideMargin;
    public int topMargin;
    /** Whether the tiles share the width equally, rather than each taking at least {@link #minCellWidth}. */
    public boolean isFixedWidth;
    /** Whether the background also covers the side margins. */
    public boolean showSideFields = true;
    public float minCellWidth;
    public int background = 0x7d7d7d;
    public float backgroundAlpha;
    /** The small weather icons, the clip that each tile copies. */
    public final TextureMovieClip smallWeatherIconMc;
    /** Scratch colour for the tiles. */
    public final Hsl tempHsl = new Hsl();

    private final Location location;
    private final Moment moment = new Moment();
    private final List<DayTile> tiles = new ArrayList<>();
    private final SolidRect backgroundRect = new SolidRect();
    private boolean autoSwipeToSelection;
    private boolean roundTop = true;
    /**
     * -1 means no limit.
     */
    private int limitedDayCount = -1;
    private float scrollX;
    private TimeBar timeBar;
    private final EventListener<Object> onLocationChange = e -> invalidate();
    private final EventListener<Object> onMomentChange = e -> invalidate();

    public ForecastPanel(Location location) {
        this.location = location;
        name = "forecastPanel";
        buttonMode = false;
        smallWeatherIconMc = new TextureMovieClip(CoreStage.getThreadInstance().getUiAtlas().getMovieClip("weather_icons"));
        addChild(backgroundRect);
        // Both listeners are removed in doDispose.
        location.onChange.add(onLocationChange);
        moment.onChange.add(onMomentChange);
    }

    public Location getLocation() {
        return location;
    }

    /** The panel's moment, which a tap on a tile moves. */
    public Moment getMoment() {
        return moment;
    }

    public void setAutoSwipeToSelection(boolean value) {
        autoSwipeToSelection = value;
    }

    public boolean isRoundTop() {
        return roundTop;
    }

    public void setRoundTop(boolean value) {
        roundTop = value;
        for (DayTile tile : tiles) tile.invalidateSkin();
    }

    /** The number of days from today whose weather shows; -1 for all. */
    public void setLimitedDayCount(int value) {
        if (limitedDayCount == value) return;
        limitedDayCount = value;
        // Existing tiles are refreshed here; new tiles get their flag in updateTiles.
        for (int i = 0; i < tiles.size(); i++) tiles.get(i).limitedDay = isLimited(i);
        for (DayTile tile : tiles) tile.invalidateContent();
        invalidate();
    }

    private boolean isLimited(int index) {
        // A count of 3 leaves indices 0 to 2 open and locks 3 onward. A count of 0 locks every
        // tile.
        return limitedDayCount >= 0 && index >= limitedDayCount;
    }

    /** The time bar that shows the selected day's hours; it takes the moment of a tapped tile. */
    public void setTimeBar(TimeBar value) {
        timeBar = value;
    }

    public DayTile getSelectedTile() {
        for (DayTile tile : tiles) {
            if (tile.getSelected()) return tile;
        }
        return null;
    }

    public void onTileTap(DayTile tile) {
        // The time bar's moment takes the panel's moment's value by copy.
        if (timeBar != null) timeBar.getMoment().copyFrom(moment);
        invalidate();
    }

    public void afterTileFocused(boolean focused) {
        if (focused) invalidate();
    }

    /** A tile shows while it lies in the panel, between the side margins. */
    public void updateTileVisibility(DayTile tile) {
        // One pixel of slack on each side keeps a tile at the margin visible despite rounding.
        tile.setVisible(tile.getX() >= sideMargin - 1 && tile.getX() + tile.getWidth() <= getWidth() - sideMargin + 1);
    }

    // ----- the tiles

    /** One tile a day from today to the forecast's last day. */
    private void updateTiles() {
        // Without location info, the moment keeps its own zone.
        float timeZone = location.getInfo() != null ? location.getInfo().getTimeZone() : moment.getTimeZone();
        moment.setTimeZone(timeZone);
        long today = TimeUtils.getTodayStart(timeZone);
        // There is always at least today's tile, even with no forecast.
        long end = today + DAY;
        for (WeatherInterval interval : location.weather.forecast.getForecastIntervals()) {
            // The offset puts interval ends on the same local day grid as today's start.
            end = Math.max(end, interval.getEnd() + TimeUtils.getOffsetMillis(timeZone));
        }
        // Ceiling division: an end 2.5 days after today's start gives 3 tiles.
        int count = (int) ((end - today + DAY - 1) / DAY);
        while (tiles.size() > count) {
            DayTile tile = tiles.remove(tiles.size() - 1);
            // Tiles are dropped from the end, so a tile's index stays its day from today.
            tile.dispose();
        }
        while (tiles.size() < count) {
            DayTile tile = new DayTile(this);
            // The count is never below 1, so the first tile is never removed and keeps this flag.
            tile.isToday = tiles.isEmpty();
            tiles.add(tile);
            addChild(tile);
        }
        for (int i = 0; i < count; i++) {
            DayTile tile = tiles.get(i);
            tile.firstTile = i == 0;
            tile.lastTile = i == count - 1;
            tile.isTomorrow = i == 1;
            tile.limitedDay = isLimited(i);
            Moment tileMoment = tile.getMoment();
            tileMoment.setTimeZone(timeZone);
            // a day's weather is its noon's
            tileMoment.setGmt(TimeUtils.toGmt(today + i * DAY + DAY / 2, timeZone));
            tileMoment.apply();
            tile.invalidateContent();
        }
    }

    @Override
    protected void doLayout() {
        // The tiles are rebuilt on every layout, before their heights are measured.
        updateTiles();
        float w = getWidth();
        float h = getHeight();
        if (!isExplicitHeight()) {
            // unless its height is given, the panel is as high as its tiles' content (the top margin, title, icon, temperature)
            h = 0;
            for (DayTile tile : tiles) {
                tile.validate();
                h = Math.max(h, tile.getContent().getHeight());
            }
            setSizeInternal(w, h, true);
        }
        backgroundRect.setColor(background);
        backgroundRect.setAlpha(backgroundAlpha);
        backgroundRect.setX(showSideFields ? 0 : sideMargin);
        backgroundRect.setSize(showSideFields ? w : w - 2 * sideMargin, h);
        int count = tiles.size();
        float room = w - 2 * sideMargin;
        // Tiles share the room unless their minimums overflow it; then each tile is minCellWidth
        // wide and the row scrolls. With room 300, 5 tiles and a minimum of 80, 400 > 300, so each
        // tile is 80 wide.
        float tileWidth = isFixedWidth || count * minCellWidth <= room ? room / Math.max(1, count) : minCellWidth;
        long selectedDay = moment.getDayStart();
        int selected = -1;
        for (int i = 0; i < count; i++) {
            DayTile tile = tiles.get(i);
            // Today's tile is matched by its flag, other days by their day start.
            boolean isSelected = moment.isToday() ? tile.isToday : tile.getMoment().getDayStart() == selectedDay;
            tile.setSelected(isSelected);
            if (isSelected) selected = i;
        }
        if (autoSwipeToSelection && selected != -1) {
            float left = selected * tileWidth;
            // Scrolls the least needed to show the selected tile whole. With room 300 and tiles 80
            // wide, tile 5 at left 400 gives scrollX 180 from 0.
            scrollX = Math.max(Math.min(scrollX, left), left + tileWidth - room);
        }
        // Clamped to the row. When the tiles fit, the upper bound is negative and the scroll
        // becomes 0.
        scrollX = Math.max(0, Math.min(scrollX, count * tileWidth - room));
        for (int i = 0; i < count; i++) {
            DayTile tile = tiles.get(i);
            // Tiles shifted past the margins are hidden by updateTileVisibility.
            tile.setX(sideMargin + i * tileWidth - scrollX);
            tile.setY(0);
            tile.setSize(tileWidth, h);
            updateTileVisibility(tile);
            tile.validate();
        }
    }

    @Override
    protected void doDispose() {
        location.onChange.remove(onLocationChange);
        moment.onChange.remove(onMomentChange);
        // The icon clip was made by this panel, so it is disposed with it.
        smallWeatherIconMc.dispose();
        super.doDispose();
    }
}
