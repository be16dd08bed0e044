/*
 * Lays out weather icons along the TimeBar host's time axis: one large sprite for the live weather
 * and a row of small forecast sprites placed by the host's time-to-x mapping. doLayout hides every
 * child, resets the forecast sprite counter, and lays out the moment's day. In live mode with
 * tomorrow visible it lays out a second span up to the layer's right edge, then mirrors visible
 * icons for right-to-left layouts. Location and live-weather events only invalidate, and the live
 * MomentModel exists only while the layer is on stage.
 */
package yo.lib.gl.ui.timeBar;

import java.util.List;

import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.UiControl;
import rs.lib.mp.pixi.TextureMovieClip;
import rs.lib.mp.time.Moment;

import locale.FeatureFlags;
import time.TimeUtils;
import core.DevFlags;
import core.Logger;

import weathericon.WeatherIconSprite;
import yo.lib.mp.gl.core.CoreStage;
import yo.lib.mp.model.location.LocationDelta;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.weather.ForecastWeather;
import yo.lib.mp.model.weather.WeatherInterval;
import yo.lib.mp.model.weather.icon.WeatherIcon;

public class WeatherLayer extends UiControl {
	/**
	 * Relayouts only for deltas that flag everything, carry a weather change or flag info.
	 */
	private EventListener onLocationChange = (event)-> {
			LocationDelta d = (LocationDelta)(((DataEvent)event).data);
			if (d.all ||d.weather != null || d.info) {
				invalidateAll();
			}

		};

	private EventListener onMomentWeatherChange = (e) -> {
		this.invalidateLive();
	};
	private MomentModel myLiveMomentModel;
	private int myDirectionSign = 1;
	protected boolean myIsLiveInvalid = false;
	/**
	 * Counts forecast sprites handed out in the current layout; doLayout resets it to 0 so the
	 * same icon_N children are reused on each pass.
	 */
	private int myIconIndex = 0;
	private TextureMovieClip mySmallWeatherIconMc;
	private TextureMovieClip myLargeWeatherIconMc;
	private TimeBar myHost;
	private boolean myDebugShowAllIcons = false;

	public WeatherLayer(TimeBar host) {
		myHost = host;
		name = "weatherLayer";
		// The small clip feeds forecast sprites and the large clip feeds the single live sprite.
		mySmallWeatherIconMc = new TextureMovieClip(CoreStage.getThreadInstance().getUiAtlas().getMovieClip("weather_icons"));
		myLargeWeatherIconMc = new TextureMovieClip(CoreStage.getThreadInstance().getUiAtlas().getMovieClip("weather_icons_large"));
	}

	private void fillForecastIcons (WeatherIconSprite icon, float endX) {
		this.fillForecastIcons(icon, endX, false);
	}

	/**
	 * Places one icon per forecast interval from startIndex to endIndex and resolves overlaps by
	 * importance index. Runs of the same icon type merge into one, and the gaps between kept icons
	 * are filled through fillForecastIcons.
	 */
	private void layoutDay (long dayMs, long endTime) {
		
		float uiScale = this.getStage().getUiManager().getScale();
		
		long now = System.currentTimeMillis();
		
		Moment moment = myHost.getMoment();
		
		float timeZone = moment.getTimeZone();
		
		
		long dayStartMs = TimeUtils.getDayStart(dayMs);
		long todayMs = TimeUtils.getTodayStart(timeZone);
		// Only a live moment showing its own day counts as today; otherwise no live icon is drawn.
		boolean isToday = moment.isLive() && TimeUtils.getDayStart(dayMs) == moment.getDayStart();
		long dayEndMs = dayStartMs + TimeUtils.DAY_MS;
		// One second before midnight; intervals running past midnight are clamped here so their x
		// stays inside the day.
		long dayLastMs = dayEndMs - 1000L;
		float xMaxLimit = myHost.getXForTime(dayLastMs);

		WeatherIconSprite todayIconSprite = null;
		float todayIconX = Float.NaN;
		if (isToday) {
			todayIconSprite = this.requestLiveIcon();
			boolean isNight = this.myLiveMomentModel.isNight();
			todayIconSprite.setWeather(this.myLiveMomentModel.weather, isNight);
			todayIconX = myHost.getXForTime(todayMs);
			// The live icon's left edge sits half its width plus 2 * uiScale left of today's start
			// x. For example, width 40 and uiScale 2 give 24 px.
			float iconX =  todayIconX - uiScale * 2 - todayIconSprite.getWidth() / 2;
			float iconY = 0;
			todayIconSprite.setX(iconX);
			todayIconSprite.setY(iconY);
		}
		
		ForecastWeather forecast = myHost.getLocation().weather.forecast;
		List<WeatherInterval> intervals = forecast.getForecastIntervals();
		
		int endIndex;
		
		int startIndex;
		if (isToday) {
			// For today, the forecast starts from the point half an hour (1800000 ms) after now.
			startIndex = forecast.findForecastPointIndexForGmt(TimeUtils.now() + 1800000L);
		}
		else {
			startIndex = forecast.findForecastPointIndexForGmt(TimeUtils.toGmt(dayStartMs, timeZone));
		}
       
		endIndex = forecast.findForecastPointIndexForGmt(TimeUtils.toGmt(endTime, timeZone));
		// If only one bound is found, the other becomes index 0 or the last index; if neither is
		// found, nothing is drawn.
		if (startIndex == -1 && endIndex != -1) {
			startIndex = 0;
		}
		else if (startIndex != -1 && endIndex == -1) {
			endIndex = intervals.size() - 1;
		}
		
		if (startIndex == -1) return;

		WeatherIconSprite icon;
		WeatherIconSprite prevIcon = null;
		// icon of the previous step that has not been merged into prevIcon yet
		WeatherIconSprite pendingIcon = null;
		// true when the last icon was moved right to stand next to its neighbour
		boolean isShifted = false;
		
		
		for(int i = startIndex; i <= endIndex; i++) {
			WeatherInterval n = intervals.get(i);
			// Hours to ms, for example 5.5 gives 19800000. Adding it puts the GMT interval bounds
			// in the same local frame as dayEndMs and the host's x mapping.
			long tzOffset = (long) (timeZone * 3600000f);
			long gmtStartTime = n.getStart() + tzOffset;
			if (isToday && gmtStartTime >= dayEndMs) {
				gmtStartTime = dayLastMs;
			}
			float x0 = myHost.getXForTime(gmtStartTime);
				
			long gmtEndTime = n.getEnd() + tzOffset;
			if (isToday && gmtEndTime >= dayEndMs) {
				gmtEndTime = dayLastMs;
			}
			float x1 = myHost.getXForTime(gmtEndTime);
			if (x0 < myHost.sideMargin) x0 = myHost.sideMargin;
			
			boolean isNight = myHost.getLocation().isNightAtGmt(n.getStart());
			
			icon = requestForecastIcon();
			icon.setWeather(n.getWeather(), isNight);
			
			boolean isSameIconType = prevIcon != null && icon.iconType == prevIcon.iconType;
			
			// separationX is the live icon's right edge plus half this icon's width, since x0 is
			// the icon centre. An overlapping icon of the same type is hidden. An icon with
			// nonzero importance moves to half an hour past today's start and pushes the live icon
			// left to end at its left edge. Any other icon moves to separationX.
			if (isToday && !Float.isNaN(todayIconX)) {
				float separationX = todayIconSprite.getX() + todayIconSprite.getWidth() + icon.getWidth() / 2;
				if (x0 < separationX) {
					if (todayIconSprite.iconType == icon.iconType) {
						icon.setVisible(false);
					}
					else {
						x0 = myHost.getXForTime(todayMs + 1800000L);
						int iconImportance = WeatherIcon.INSTANCE.getImportanceIndex(icon.iconType);
						if (iconImportance != 0) {
							float iconX = x0 - icon.getWidth() / 2 + 4 * uiScale;
							if (todayIconSprite.getX() + todayIconSprite.getWidth() > iconX) {
								todayIconSprite.setX(iconX - todayIconSprite.getWidth());
							}
						}
						else {
							x0 = separationX;
						}
					}
				}
			}
			
			// Hides icons that would run past the day's last second plus the side margin.
			if (x0 + icon.getWidth() > xMaxLimit + myHost.sideMargin) {
				icon.setVisible(false);
			}
			
			icon.setX((int)(x0 - icon.getWidth() / 2));
			icon.setY((int)(2 * uiScale));
			
			// A pending icon, not yet committed as prevIcon, is the one the new icon is checked
			// against.
			WeatherIconSprite collidingIcon = prevIcon;
			if (pendingIcon != null) {
				collidingIcon = pendingIcon;
			}
			
			float gap = 0; // distance between 2 overlapping icons
			if (collidingIcon != null) {
				float collidingIconRight = collidingIcon.getX() + collidingIcon.getWidth();
				float iconLeft =  icon.getX();
				gap = collidingIconRight - iconLeft;
			}
			
			// A positive gap means the two icons overlap; the debug flag keeps every icon as
			// placed.
			boolean isRedraw = gap > 0 && !myDebugShowAllIcons;
			
			if (isRedraw) {
				// check icon crossing
				WeatherIcon weatherIcon = WeatherIcon.INSTANCE;
				int importanceIndex = weatherIcon.getImportanceIndex(icon.iconType);
				int collidingIconImportanceIndex = weatherIcon.getImportanceIndex(collidingIcon.iconType);
				// A colliding icon with a lower importance index is hidden. Otherwise the new icon
				// abuts it when the overlap is at most half its width, for example a gap of 8 with
				// width 20, or when not already shifted, or when the colliding index is greater.
				// Otherwise a same-type icon is dropped in favour of the pending one.
				if (collidingIconImportanceIndex < importanceIndex) {
					collidingIcon.setVisible(false);
					isShifted = false;
				}
				else if (!(gap > icon.getWidth() / 2) || !isShifted || collidingIconImportanceIndex > importanceIndex) {
					icon.setX(collidingIcon.getX() + collidingIcon.getWidth());
					isShifted = true;
				}
				else if (isSameIconType) {
					icon.setVisible(false);
					if (pendingIcon != null) {
						icon = pendingIcon;
						pendingIcon = null;
					}
					else {
						icon = null;
						isShifted = false;
					}
				}
				else if (pendingIcon != null) {
					pendingIcon.setVisible(false);
					if (icon.getX() < collidingIcon.getX()) {
						icon.setX(collidingIcon.getX());
					}
					else {
						isShifted = false;
					}
				}
				else {
					isShifted = false;
				}
			}
			else {
				isShifted = false;
			}
			
			// A visible pending icon is committed: the space from prevIcon up to it is filled, and
			// it becomes the new prevIcon.
			if (pendingIcon != null && pendingIcon.isVisible()) {
				float x2 = pendingIcon.getX();
				fillForecastIcons(prevIcon, x2);
				prevIcon = pendingIcon;
			}
			
			// A same-type neighbour is hidden and folded into prevIcon, which keeps the larger
			// extra width of the two.
			if (prevIcon != null && icon != null && icon.isVisible() && prevIcon.iconType == icon.iconType && !myDebugShowAllIcons) {
				float scale0 = prevIcon.getExtraWidth();
				float scale1 = icon.getExtraWidth();
				if (!Float.isNaN(scale1) && !Float.isNaN(scale0)) {
					if (scale1 > scale0) {
						prevIcon.setExtraWidth(scale1);
					}
				}
				icon.setVisible(false);
				pendingIcon = null;
				isShifted = false;
			}
			else {
				pendingIcon = icon;
			}
			
			// Only the last interval finishes the row, filling up to its end x with snapRight.
			if (i != endIndex || prevIcon == null) {
				continue;
			}
			
			if (pendingIcon != null && pendingIcon.isVisible()) {
				float x3 = pendingIcon.getX();
				fillForecastIcons(prevIcon, x3);
				fillForecastIcons(pendingIcon, x1, true);
				continue;
			}
			
			fillForecastIcons(prevIcon, x1, true);
		}
		
		if (DevFlags.isDebug) {
			Logger.info("WeatherLayer.doLayout() ms=" + (System.currentTimeMillis() - now));
		}

	}

	/**
	 * Names are icon_N in call order, so sprite N is created once and then reused; every request
	 * resets visibility and alpha 0.9.
	 */
	private WeatherIconSprite requestForecastIcon () {
		String id = "icon_" + myIconIndex;
		myIconIndex++;
		WeatherIconSprite sprite = (WeatherIconSprite)this.getChildByNameOrNull(id);
		if (sprite == null) {
			sprite = new WeatherIconSprite(this.mySmallWeatherIconMc.createSprite());
			sprite.name = id;
			this.addChild(sprite);
		}
		sprite.setVisible(true);
		sprite.setAlpha(0.9f);
		return sprite;
	}


	/**
	 * There is a single live sprite, drawn at full alpha.
	 */
	private WeatherIconSprite requestLiveIcon() {
		String id = "icon_live";
		WeatherIconSprite sprite = (WeatherIconSprite)this.getChildByNameOrNull(id);
		if (sprite == null) {
			sprite = new WeatherIconSprite(this.myLargeWeatherIconMc.createSprite());
			sprite.name = id;
			this.addChild(sprite);
		}
		sprite.setVisible(true);
		sprite.setAlpha(1);
		return sprite;
	}

	@Override
	protected void doDispose() {
		this.mySmallWeatherIconMc.dispose();
		this.mySmallWeatherIconMc = null;
		this.myLargeWeatherIconMc.dispose();
		this.myLargeWeatherIconMc = null;
	}

	@Override
	protected void doLayout() {

		Moment moment = this.myHost.getMoment();		
		boolean isLive = moment.isLive();
		
		this.myIsLiveInvalid = false;
		float uiScale = this.getStage().getUiManager().getScale();
		
		long day = moment.getDayStart();
		
		
		// The cast holds because only requestForecastIcon and requestLiveIcon add children.
		int n = this.getChildren().size();
		for (int i = 0; i < n; i++) {
			WeatherIconSprite icon =  (WeatherIconSprite) getChildren().get(i);
			icon.setVisible(false);
		}
		
		setHeight(25 * uiScale);
		myIconIndex = 0; // reset icon selection
		
		// A live moment lays out today in its time zone; endTime is one day after the moment's day
		// start.
		long dayMs = isLive ? TimeUtils.getTodayStart(moment.getTimeZone()) : day;
		long endTime = day + TimeUtils.DAY_MS;

		layoutDay(dayMs, endTime);
		
		boolean isTimelineMode = myHost.isTomorrowVisible() && isLive;
		
		if (isTimelineMode) {
			// The second pass runs from endTime to the time at the layer's right edge. myIconIndex
			// is not reset, so its sprites follow the first pass's numbering.
			this.layoutDay(endTime, myHost.getTimeForX(getWidth()));
		}

		boolean isRtl = false;
		
		if (myHost.supportsRtl && FeatureFlags.isRtl) {
			isRtl = true;
		}
		
		int len = this.getChildren().size();
		
		// For right-to-left layouts, every visible icon is mirrored across the layer width once
		// both days are laid out.
		for(int i = 0; i < len; i++) {
			WeatherIconSprite iconSprite = (WeatherIconSprite) this.getChildren().get(i);
			
			if (!iconSprite.isVisible()) continue;
			if (isRtl) {
				// Mirror across the layer width: width 300, x 10 and icon width 20 give x 270.
				iconSprite.setX(getWidth() - iconSprite.getX() - iconSprite.getWidth());
			}
			
		}

	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		this.myHost.getLocation().onChange.add(this.onLocationChange);
		// layoutDay reads this model for the live icon, so it must be created here before
		// invalidateAll schedules a layout.
		this.myLiveMomentModel = new MomentModel(this.myHost.getLocation(), "WeatherLayer");
		this.myLiveMomentModel.weather.onChange.add(this.onMomentWeatherChange);
		this.myLiveMomentModel.setEnabled(true);
		this.invalidateAll();
	}

	@Override
	protected void doStageRemoved() {
		this.myHost.getLocation().onChange.remove(this.onLocationChange);
		this.myLiveMomentModel.weather.onChange.remove(this.onMomentWeatherChange);
		this.myLiveMomentModel.dispose();
		this.myLiveMomentModel = null;
		// Listeners are detached and the model disposed before the base teardown, the reverse of
		// doStageAdded.
		super.doStageRemoved();
	}
	
	public void invalidateLive () {
		this.myIsLiveInvalid = true;
		this.invalidate();
	}
	
	public boolean isDebugShowAllIcons() {
		return this.myDebugShowAllIcons;
	}

	public void setDebugShowAllIcons(boolean value) {
		// Setting the same value again causes no relayout.
		if (this.myDebugShowAllIcons == value) {
			return;
		}
		this.myDebugShowAllIcons = value;
		this.invalidate();
	}
	
	/**
	 * Places at most 4 extra icons between prevIcon's right edge and endX, each showing the
	 * forecast interval under its x. For example, width 24 and uiScale 2 give stepX 4 and d 16.
	 * With t 100, n = floor(100 / 40) = 2 and hTail 68, so marginH is 68 / 3 ≈ 22.7, or 34 with
	 * snapRight.
	 */
	private void fillForecastIcons(WeatherIconSprite prevIcon, float endX, boolean snapRight) {
		if (prevIcon == null) return;
		
		if (Float.isNaN(endX)) {
			Logger.warn("endX is Float.NaN");
			return;
		}
		float uiScale = this.getStage().getUiManager().getScale();
		float timeZone = this.myHost.getMoment().getTimeZone();
		float stepX = 2 * uiScale;
		float x0 = prevIcon.getX() + prevIcon.getWidth() - stepX;
		float d = prevIcon.getWidth() - stepX * 2;
		float t = endX - x0;

		int n = (int)Math.floor(t / (1.5f * d + d));
		if (n > 4) {
			n = 4;
		}
		float hTail = t - d * n;
		float marginH = hTail / (n + 1);
		if (snapRight) {
			marginH = hTail / n;
		}
		x0 += marginH;
		WeatherIconSprite clone = null;
		ForecastWeather forecast = myHost.getLocation().weather.forecast;

		for (int i = 0; i < n; i++) {
			float x = x0 + i * (d + marginH);
			// Converts x back to local time and subtracts the zone offset to get GMT; positions
			// with no forecast interval get no icon.
			long gmt = myHost.getTimeForX(x) - (long)(timeZone * 3600000f);
			WeatherInterval interval = forecast.findForecastIntervalForGmt(gmt);
			if (interval == null) {
				continue;
			}
			
			boolean isNight = myHost.getLocation().isNightAtGmt(gmt);
			
			clone = requestForecastIcon();
			clone.setWeather(interval.getWeather(), isNight);
			clone.setX(x);
			clone.setY(prevIcon.getY());
		}
	}

}
