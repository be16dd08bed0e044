/*
 * Lays out temperature labels along the host time bar for the current day, and in live mode also
 * for the visible part of the next day. doLayout hides every label, resets the name counter and
 * calls layoutDay once per day range. layoutDay places the forecast min and max labels and fills
 * the gaps between them with labels taken from forecast intervals. layoutItems writes these labels
 * into reusable named text fields. Location, unit-system and locale changes invalidate the layer
 * so the labels are rebuilt.
 */
package yo.lib.gl.ui.timeBar;

import java.util.ArrayList;

import app.display.TextField;
import app.display.TextFieldFactory;
import app.display.TextStyle;
import app.util.FeatureCheck;

import locale.FeatureFlags;

import time.TimeUtils;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.DataEvent;
import rs.lib.mp.gl.ui.UiControl;
import rs.lib.mp.time.Moment;

import units.SettingsStore;

import core.DevFlags;

import core.Logger;

import yo.lib.mp.model.location.LocationDelta;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.weather.ForecastWeather;
import yo.lib.mp.model.weather.TemperaturePointRange;
import yo.lib.mp.model.weather.WeatherInterval;
import yo.lib.mp.model.yodata.YoNumber;

public class TemperatureLayer extends UiControl {
	public TextStyle fontStyle;
	private TimeBar myHost;
	private int myColor = 0xffffff;
	/**
	 * This counter names label fields txt_0, txt_1 and so on. It is reset on each layout, so the
	 * same children are reused in order.
	 */
	private int myTxtCount = 0;
	/**
	 * The value is 1 for left-to-right and -1 for right-to-left, and sets the direction of the
	 * half-width shift that centers each label.
	 */
	private int myDirectionSign = 1;
	/**
	 * This scratch number is reused for every interpolated label in layoutDay.
	 */
	private YoNumber myTempYoNumber = new YoNumber();
	
	public TemperatureLayer(TimeBar host) {
        myHost = host;
        name = "temperatureLayer";
	}
	
	/**
	 * Returns null for an empty or reversed range. Otherwise it applies the day model, queries the
	 * forecast min/max over the GMT range and converts the returned times to local time.
	 */
	private TemperaturePointRange findForecastTemperatureRange(long startGmt, long endGmt) {
		MomentModel momentModel = this.myHost.getMomentModel();
		float timeZone = this.myHost.getMoment().getTimeZone();
		TemperaturePointRange range = null;
		if (startGmt < endGmt) {
			momentModel.day.apply();
			range = momentModel.day.findForecastTemperatureRangeGmtForGmtRange(startGmt, endGmt);
			if (range != null) range.toLocalTime(timeZone);
		}
		return range;
	}
	
	/**
	 * Every child is cast to TextField, so the layer must hold only text fields; layoutItems shows
	 * hidden ones again when it reuses them.
	 */
	private void hideAllTextFields() {
		int n = this.getChildren().size();
		for (int i = 0; i < n; i++) {
			TextField txt = (TextField)this.getChildAt(i);
			txt.setVisible(false);
		}
	}
	
	private void layoutDay(long gmtTimeMillisStart, long gmtTimeMillisEnd) {
		float uiScale = this.getStage().getUiManager().getScale();
		Moment moment = myHost.getMoment();
		float timeZone = moment.getTimeZone();
		float txtWidth = 57.5f * uiScale;
		// Non-large screens reserve 90 scaled units per label instead of 57.5, so fewer labels
		// fit.
		if (!FeatureCheck.isLarge()) txtWidth = 90 * uiScale;
		float margin = this.myHost.sideMargin;
		// Hours are converted to milliseconds at 3.6e6 per hour, so a zone of +2 gives 7,200,000
		// ms. That amount is subtracted below to turn local bounds into GMT.
		long timeZoneMillis = (long)(timeZone * 3.6E06F);
	
		long rangeStartTimeGmt = gmtTimeMillisStart - timeZoneMillis;
		long rangeEndTimeGmt = gmtTimeMillisEnd - timeZoneMillis;
		TemperaturePointRange tempRange = findForecastTemperatureRange(rangeStartTimeGmt, rangeEndTimeGmt);
		
		ArrayList<TemperatureItem> items = new ArrayList<TemperatureItem>();
		if (tempRange != null) {
			long timeMillisMin = tempRange.min.time;
			long timeMillisMax = tempRange.max.time;
			TemperatureItem min = new TemperatureItem(tempRange.min.temperature, this.myHost.getXForTime(timeMillisMin));
			TemperatureItem max = null;
			// The max label is added only when it differs from the min and lies more than one
			// label width away, so the two never overlap. They are then swapped so the earlier one
			// comes first.
			if (tempRange.max.temperature != tempRange.min.temperature) {
				float maxX = this.myHost.getXForTime(timeMillisMax);
				if (Math.abs(maxX - min.x) > txtWidth) {
					max = new TemperatureItem(tempRange.max.temperature, maxX);
					if (timeMillisMax < timeMillisMin) {
						TemperatureItem tmp = min;
						min = max;
						max = tmp;
					}
				}
			}
	        items.add(min);
	        if (max != null) items.add(max);
		}
		// Fill the gaps between the min/max labels with evenly spaced forecast labels
		float temperature = 25;
		float lastX = 0;
		float x = this.myHost.getXForTime(gmtTimeMillisStart);
		YoNumber tempYoNumber = this.myTempYoNumber;
		ForecastWeather forecast = this.myHost.getLocation().weather.forecast;
		int n = items.size();
		int placeIndex = 0;
		int i = 0;
		// The loop runs n+1 times: each pass fills the gap before fixed item i, and the final pass
		// fills the gap after the last item up to the end x of the range.
		while (i <= n) {
			// lastX is the right edge of the previous fixed label (its x plus half a width), or
			// the start x of the range.
			if (x > lastX) {
				lastX = x;
			}
			float holeEnd;
			if (i == n) {
				holeEnd = this.myHost.getXForTime(gmtTimeMillisEnd);
			}
			else {
				TemperatureItem item = items.get(placeIndex);
				float itemX = item.x;
				x = itemX + txtWidth / 2;
				holeEnd = itemX - txtWidth / 2;
			}
			// A negative gap means the fixed item overlaps the previous region; placeIndex still
			// steps past it with no fillers.
			if (holeEnd < lastX) {
				placeIndex++;
			} else {
				float hole = holeEnd - lastX;
				// This is the number of labels that fit. A 200-unit gap with 57.5-unit labels
				// gives k=3, centered at 1/6, 1/2 and 5/6 of the gap.
				int k = (int)Math.floor(hole / txtWidth);
				for (int j = 0; j < k; j++) {
					float txtX = lastX + (j + 0.5f) / k * hole;
					long tms = this.myHost.getTimeForX(txtX);
					// The time is clamped so a filler never samples past the range end.
					if (tms > gmtTimeMillisEnd) tms = gmtTimeMillisEnd;
					long tms0 = tms - timeZoneMillis;
					int segmentIndex = forecast.findForecastPointIndexForGmt(tms0);
					// Points with no forecast interval get no label.
					if (segmentIndex == -1) continue;
					WeatherInterval segment = forecast.getForecastIntervals().get(segmentIndex);
			        if (segment != null) {
			        	tempYoNumber.setNumber(segment.getWeather().temperature);
			        	if (segment.next != null) {
			        		// t is the elapsed fraction of the interval, e.g. 0.5 at thirty
			        		// minutes into a one-hour interval, and is passed to interpolate
			        		// toward the next interval's temperature.
			        		float t = (float)(tms0 - segment.getStart()) / (segment.getEnd() - segment.getStart());
			        		tempYoNumber.interpolate(segment.next.getWeather().temperature, t);
			        		temperature = tempYoNumber.getValue();
			        	} else {
			        		temperature = segment.getWeather().temperature.getValue();
			        	}
			        }
			        // Inserting at placeIndex, before the fixed item, keeps items in x order.
			        // placeIndex moves past each insert, and the increment after the loop steps
			        // over the fixed item itself.
			        items.add(placeIndex, new TemperatureItem(temperature, txtX));
			        placeIndex++;
				}
				placeIndex++;
			}
			i++;
		}
		layoutItems(items);
	}
	
	/**
	 * Each item takes the next named field txt_N, which is created on first use, so every pass
	 * reuses the same children in the same order. NaN temperatures leave their field hidden.
	 */
	private void layoutItems(ArrayList<TemperatureItem> items) {
		int n = items.size();
		for (int i = 0; i < n; i++) {
			TemperatureItem item = items.get(i);
			String txtName = "txt_" + this.myTxtCount;
			this.myTxtCount++;
			TextField txt = requestTxt(txtName);
			float temperatureIn = item.temperature;
			if (Float.isNaN(temperatureIn)) {
				if (txt != null) txt.setVisible(false);
			}
			else {
				String formattedTemperature;
				formattedTemperature = SettingsStore.formatValue("temperature", temperatureIn, false);
				// Non-Celsius values get a degree sign appended here.
				if (!SettingsStore.getCurrent().isCelsius()) formattedTemperature = formattedTemperature + "°";
				txt.setText(formattedTemperature);
				txt.setVisible(true);
				txt.setColor(this.myColor);
				float x = item.x;
				// The label is centered on x, shifted left by half its width for left-to-right or
				// right for right-to-left, and then mapped through the host's rtl.
				txt.setX(this.myHost.rtl(x - this.myDirectionSign * txt.getWidth() / 2));
			}
		}
	}
	
	private TextField requestTomorrowTxt() {
		TextField txt = (TextField)getChildByNameOrNull("txt_tomorrow");
		if (txt == null) {
			txt = TextFieldFactory.instance.create(myHost.getTimeLayer().fontStyle);
			txt.name = "txt_tomorrow";
			addChild(txt);
		}
        txt.setAlpha(0.9f);
        txt.setVisible(true);
	    return txt;
	}
	
	/**
	 * fontStyle is read only when a field is first created, so later style changes do not restyle
	 * existing labels.
	 */
	private TextField requestTxt(String name) {
		TextField txt = (TextField)getChildByNameOrNull(name);
		if (txt == null) {
			txt = TextFieldFactory.instance.create(this.fontStyle);
			txt.name = name;
			addChild(txt);
		}
		return txt;
	}
	
	protected void doLayout() {
		// Right-to-left needs both host support and the right-to-left locale flag.
		boolean rtl = this.myHost.supportsRtl && FeatureFlags.isRtl;
		this.myDirectionSign = rtl ? -1 : 1;
		hideAllTextFields();
		this.myTxtCount = 0;
		float uiScale = this.getStage().getUiManager().getScale();
		Moment moment = this.myHost.getMoment();
		boolean live = moment.isLive();
		long dayStartMillis = moment.getDayStart();
		long t0;
		// In live mode, today's labels start one hour after the zoned current time; otherwise they
		// start at day start. The range ends one second before the next day.
		if (live) {
			t0 = TimeUtils.getZonedNow(moment.getTimeZone()) + 60 * 60 * 1000L;
		} else {
			t0 = dayStartMillis;
		}
		long t1 = dayStartMillis + TimeUtils.DAY_MS - 1000L;
		layoutDay(t0, t1);
		// The tomorrow range starts 4 scaled units past today's end x, less the side margin, and
		// runs to this layer's width less the side margin. It is skipped when empty.
		if ((this.myHost.isTomorrowVisible()) && (live)) {
			float todayXEnd = this.myHost.getXForTime(t1 + 1000L);
			t0 = this.myHost.getTimeForX(todayXEnd - this.myHost.sideMargin + 4 * uiScale);
			t1 =this.myHost.getTimeForX(this.getWidth() - this.myHost.sideMargin);
			if (t0 < t1) {
				layoutDay(t0, t1);
			}
		}
	}
	
	protected void doStageAdded() {
		super.doStageAdded();
		long t = System.currentTimeMillis();
		this.myHost.getLocation().onChange.add(this.onLocationChange);
		SettingsStore.unitSystemChange.add(this.onUnitSystemChange);
		FeatureFlags.localeChange.add(this.onLocaleChange);
		if (DevFlags.isDebug) {
			Logger.log("TemperatureLayer, enabled, ms=" + (System.currentTimeMillis() - t));
		}
	}
	
	/**
	 * Removes the same three listeners added in doStageAdded, so the two methods must stay paired.
	 */
	protected void doStageRemoved() {
		this.myHost.getLocation().onChange.remove(this.onLocationChange);
		SettingsStore.unitSystemChange.remove(this.onUnitSystemChange);
		FeatureFlags.localeChange.remove(this.onLocaleChange);
		super.doStageRemoved();
	}

	private EventListener<Event> onLocationChange = event -> {
		LocationDelta delta = (LocationDelta)((DataEvent)event).data;
		// Only full, weather or info deltas trigger a rebuild.
		if (delta.all || delta.weather != null || delta.info) {
			invalidateAll();
		}
	};

	/**
	 * Unit-system and locale changes post invalidateAll through the thread controller instead of
	 * calling it directly in the listener.
	 */
	private EventListener<Event> onUnitSystemChange = event -> getThreadController().post(() -> {
		invalidateAll();
		return null;
	});

	private EventListener<Event> onLocaleChange = event -> getThreadController().post(() -> {
		invalidateAll();
		return null;
	});
  
	/**
	 * A repeated color returns early. Otherwise every existing label is recolored now, and
	 * layoutItems applies myColor to labels shown later.
	 */
	public void setColor(int value) {
		if (this.myColor == value) return;
		this.myColor = value;
		int n = this.getChildren().size();
		for (int i = 0; i < n; i++) {
			TextField txt = (TextField)this.getChildAt(i);
			txt.setColor(value);
		}
	}
}
