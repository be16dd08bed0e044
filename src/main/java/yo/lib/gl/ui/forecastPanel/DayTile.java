/*
 * Shows one day of a forecast strip as a tappable tile. A today tile shows a "Today" title and a
 * date line. Other tiles show a day title, a weather icon, a temperature and a lock stub. The tile
 * does not rebuild its content as soon as something changes. Instead it raises myIsContentInvalid,
 * and doLayout rebuilds the content on the next layout pass. A location weather change, becoming
 * active, or invalidateContent raises that flag. The tile listens to location changes and touch
 * only while it has a parent and is visible. A completed tap moves the host's moment to this day
 * and then notifies the host through onTileTap.
 */
package yo.lib.gl.ui.forecastPanel;

import app.display.TextField;
import app.display.TextFieldFactory;
import app.display.TextStyle;

import app.geometry.BoxLayout;
import app.geometry.TileLayout;

import app.util.FeatureCheck;

import locale.FeatureFlags;
import time.TimeFormat;

import dates.DateFormatter;
import time.TimeUtils;

import rs.lib.mp.color.ColorConverter;
import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.gl.ui.UiContainer;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.RsMotionEvent;
import rs.lib.mp.pixi.SolidRect;
import rs.lib.mp.pixi.TextureBitmap;
import rs.lib.mp.pixi.TouchPoint;
import rs.lib.mp.time.Moment;
import rs.lib.mp.ui.Layout;
import rs.lib.mp.ui.LayoutContainer;
import rs.lib.mp.gl.ui.UiComponent;

import units.SettingsStore;

import font.FontManager;

import weathericon.WeatherIconView;

import yo.lib.mp.gl.core.CoreStage;
import yo.lib.mp.model.location.LocationDelta;
import yo.lib.mp.model.weather.ForecastWeather;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherInterval;
import yo.lib.mp.model.yodata.YoNumber;

public class DayTile extends UiComponent {
	/**
	 * A public static and mutable value that nothing in this class reads.
	 */
	static public int HOLIDAY_RED_DARK = 0xa71b00;
	public TextStyle mediumFontStyle;
	public TextStyle smallFontStyle;
	private MomentWeather myWeather;
	/**
	 * Raised to ask for a rebuild, and cleared in doLayout just before updateContent runs, so a
	 * change costs one rebuild per layout pass.
	 */
	private boolean myIsContentInvalid = false;
	private WeatherIconView myWeatherIcon;
	private TextField myTitleTxt;
	private TextField myTemperatureTxt;
	public boolean limitedDay = false;
	public boolean isTomorrow = false;
	public boolean isToday = false;
	
	public boolean firstTile = false;
	
	public boolean lastTile = false;
	
	private ForecastPanel myHost;
	private BoxLayout myHackContentLayout;
	private Moment myMoment;
	private TouchPoint myDragStartPoint;
	private YoNumber myTempYoNumber = new YoNumber();
	/**
	 * The colors come from the UI manager's current scheme, so a scheme change must recolor the
	 * labels and icon.
	 */
	private EventListener<Event> onSchemeChange = (event) -> {
		
		updateColor();
	};
	private EventListener<RsMotionEvent> onMotionSignal = (event) -> {
		// The event is consumed even when the host is not interactive, so touches on a tile never
		// reach what lies beneath it.
		event.consumed = true;
		if (!myHost.isInteractive()) {
			return;
		}
		
		if (event.isDown()) {
			onTouchBegan(event);
		} else if (event.isMove()) {
			onTouchMove(event);
		} else if (event.isUp()) {
			onTouchEnd(event);
		}
	};
	
	private boolean myIsActive = false;
	private DisplayObjectContainer mySelectedSkinRoundTop;
	private SolidRect mySelectionUnderline;
	private boolean myIsSelected = false;
	private DisplayObject mySelectedSkin;
	private DisplayObject myLimitedWeatherStub;
	private EventListener<Event> onLocationChange = new EventListener<Event>() {
		public void onEvent(Event event) {
			LocationDelta delta = (LocationDelta)((DataEvent)event).data;
			// Only a full change or a weather change invalidates the content, because other
			// location edits do not alter what the tile shows.
			if (delta.all || delta.weather != null) {
				myIsContentInvalid = true;
				invalidateAll();
			}
		}
	};

	public DayTile(ForecastPanel host) {
		super(new LayoutContainer(createLayout()));
		myHost = host;
		myMoment = new Moment();
		name = "dayTile";
		setInteractive(true);
		buttonMode = true;
	}

	private static TileLayout createLayout() {
		TileLayout layout = new TileLayout();
		layout.setAlign(Layout.CENTER);
		layout.setVerticalAlign(Layout.MIDDLE);
		return layout;
	}

	protected void doDispose() {
		// The listener is only registered while the tile is active, so it is only removed in that
		// state.
		if (myIsActive) {
			myHost.getLocation().onChange.remove(onLocationChange);
		}
		stopTouchListening();
		myWeather = null;
		myHost = null;
		myMoment = null;
	}

	protected DisplayObject doPickSkin() {
		// A press in progress counts as selected, so a pressed tile gets the selected look. Focus
		// still wins over selection, and the round-top skin is used only when the host reports a
		// round top.
		boolean isSelected = isPressed() || myIsSelected;
		if (isFocused() && getFocusedSkin() != null) return getFocusedSkin();
		if (isSelected && mySelectedSkinRoundTop != null && myHost.isRoundTop()) return mySelectedSkinRoundTop;
		if (isSelected && mySelectedSkin != null) return mySelectedSkin;
		return getDefaultSkin();
	}

	protected void doInit() {
		UiManager uiManager = getStage().getUiManager();
		float scale = uiManager.getScale();

		LayoutContainer content = (LayoutContainer)getContent();
		TileLayout layout = (TileLayout)content.getLayout();
		// The host's topMargin sets the top padding, so every tile's content starts at the same
		// height.
		layout.setPaddingTop(myHost.topMargin);


		TextStyle titleFormat = smallFontStyle;
		// A today tile, or any tile on a large screen, uses the medium title font.
		if (isToday || FeatureCheck.isLarge()) {
			titleFormat = mediumFontStyle;
		}
		FontManager fontManager = getStage().getFontManager();
		TextField item = TextFieldFactory.INSTANCE.create(fontManager, titleFormat);
		item.name = "title";
		myTitleTxt = item;
		content.addChild(item);

		BoxLayout layout2 = new BoxLayout();

		LayoutContainer imgContainer = new LayoutContainer(layout2);
		imgContainer.name = "hc";
		layout2.setGap(0);
		layout2.setPadding(0);
		layout2.setVerticalAlign(Layout.MIDDLE);
		myHackContentLayout = layout2;
		content.addChild(imgContainer);
		
		WeatherIconView icon = new WeatherIconView(myHost.smallWeatherIconMc.copy());
		
		myWeatherIcon = icon;
		icon.name = "sky_icon";
		imgContainer.addChild(icon);

		TextStyle temperatureFormat = smallFontStyle;
		// The temperature font is the reverse of the title font: forecast tiles get the medium
		// font, and a today tile gets the small font unless the screen is large. On a today tile
		// this label holds the date text.
		if (!isToday || FeatureCheck.isLarge()) {
			temperatureFormat = mediumFontStyle;
		}
		item = TextFieldFactory.INSTANCE.create(fontManager, temperatureFormat);
		item.name = "temperature";
		myTemperatureTxt = item;
		if (isToday && !FeatureCheck.isLarge()) {
			// This pushes the small date text down on non-large today tiles. For example, a scale
			// of 2 gives a pivot of -10.
			float h = (float)Math.floor(-5 * scale);
			item.setPivotY(h);
		}
		imgContainer.addChild(item);

		
		SolidRect rect = new SolidRect();
		mySelectionUnderline = rect;
		rect.setColor(0xffffff);
		rect.setAlpha(0.5f);
		rect.setHeight(3 * scale);

		// Only forecast tiles get the lock stub, and updateForecastTile relies on it being
		// non-null.
		if (!isToday) {
			myLimitedWeatherStub = createLimitedWeatherStub();
			imgContainer.addChild(myLimitedWeatherStub);
		}

		// Content is built lazily, in the first layout pass after init.
		myIsContentInvalid = true;
		invalidateAll();
	}

	private DisplayObject createLimitedWeatherStub() {
		// The "lock" texture is drawn in the stage's color at 0.2 alpha, so it appears as a faint
		// hint.
		DisplayObject bmp = new TextureBitmap(CoreStage.getThreadInstance().getUiAtlas().getRegion("lock"));
		float[] cv = getStage().getColorVector();
		ColorUtils.INSTANCE.setAlpha(cv, 0.2f);
		bmp.setColorTransform(cv);
		return bmp;
	}

	protected void doLayout() {
		if (myIsContentInvalid) {
			myIsContentInvalid = false;
			updateContent();
		}
	
		float scale = getStage().getUiManager().getScale();
		// The top padding for the icon and temperature row is 7 units, or 4 on large screens and
		// in portrait. At a scale of 2 that gives 14 or 8 pixels.
		float dy = 7;
		if (FeatureCheck.isLarge() || getStage().isPortraitOrientation()) {
			dy = 4;
		}
		myHackContentLayout.setPaddingTop(dy * scale);
		
		// The underline sits flush with the tile's bottom edge and spans the full width.
		mySelectionUnderline.setY(getHeight() - mySelectionUnderline.getHeight());
		mySelectionUnderline.setWidth(getWidth());
	
		// Colors are applied before super.doLayout, so the children get their final color before
		// they are positioned.
		updateColor();
		super.doLayout();
	
	}
	
	private void updateColor() {
		// Scheme events can arrive before the tile is on a stage, and there is no UI manager to
		// read then.
		if (getStage() == null) return;
		UiManager uiManager = getStage().getUiManager();
		long day = myMoment.getDayStart();
		TextField label = myTitleTxt;
		int color = uiManager.getColor("minorColor");
		int backgroundColor = uiManager.getColor("backgroundColor");
		float alpha = uiManager.getFloat("alpha");
		
		// Titles of weekend days, judged by the location's info for this tile's day start, get the
		// fixed color 0xfedc8a instead of the scheme's minor color.
		if (myHost.getLocation().getInfo().isWeekend(day)) {
			ColorConverter.rgbToHsl(backgroundColor, myHost.tempHsl);
			myHost.tempHsl.invert();
			ColorConverter.rgbToHsl(color, myHost.tempHsl);
			myHost.tempHsl.setHue(0.02f);
			color = 0xfedc8a;
			myHost.tempHsl.setSaturation(0.6f);
			myHost.tempHsl.setLightness(0.9f);
		}
		
		// A focused tile overrides both labels with focusedColor at full opacity.
		if (isFocused()) {
			color = focusedColor;
			alpha = 1;
		}
		label.setColor(color);
		label.setAlpha(alpha);
	
		label = myTemperatureTxt;
		color = uiManager.getColor("minorColor");
		alpha = uiManager.getFloat("alpha");
		if (isFocused()) {
			color = focusedColor;
			alpha = 1;
		}
		label.setColor(color);
		label.setAlpha(alpha);
	
		// The icon is always white, and its alpha is 90% of the scheme's alpha.
		myWeatherIcon.setColor(0xffffff);
		myWeatherIcon.setAlpha(uiManager.getFloat("alpha") * 0.9f);
	}

	protected void doStageAdded() {
		super.doStageAdded();
		// Activity is checked on stage entry and exit because it depends on having a parent.
		validateActivity();
		getStage().getUiManager().getOnSchemeChange().add(onSchemeChange);
	}

	protected void doStageRemoved() {
		getStage().getUiManager().getOnSchemeChange().remove(onSchemeChange);
		validateActivity();
		super.doStageRemoved();
	}

	private void onTouchBegan(RsMotionEvent e) {
		myDragStartPoint = new TouchPoint(e.getX(), e.getY());
		setPressed(true);
	}

	private void onTouchMove(RsMotionEvent e) {
	}

	private void onTouchEnd(RsMotionEvent e) {
		// A release without an earlier press, such as one after dragged() cleared the press, does
		// nothing.
		if (!isPressed()) return;
		setPressed(false);
		// The host is told the tile is no longer pressed before the tap checks run, so it updates
		// even when the gesture is not a tap.
		myHost.updateTileVisibility(this);
		// The gesture counts as a tap only if isHit is true and the action is not CANCEL.
		boolean isTap = isHit();
		if (!isTap) return;

		// A cancel ends the gesture without a tap.
		boolean isDrag = e.getAction() == RsMotionEvent.CANCEL;
		if (isDrag) return;
		
		action();
	}
	
	private void action() {
		// Tapping today moves the host's moment to the current time, while any other tile moves it
		// to the start of this tile's day. apply runs before onTileTap, so the host sees the
		// updated moment.
		if (isToday) {
			myHost.getMoment().setToNow();
			myHost.getMoment().apply();
		} else {
			myHost.getMoment().setLocalDay(getMoment().getDayStart());
			myHost.getMoment().apply();
		}
		myHost.onTileTap(this);
	}

	public void dragged() {
		super.dragged();
		// A drag cancels the press, so the later touch end takes the early return and does not
		// fire a tap.
		setPressed(false);
	}

	public Moment getMoment() {
		return myMoment;
	}

	public TextField getTitleLabel() {
		return myTitleTxt;
	}

	public TextField getTemperatureLabel() {
		return myTemperatureTxt;
	}

	private void updateContent() {
		if (isToday) {
			updateTodayTile();
		} else {
			updateForecastTile();
		}
	}

	private void updateForecastTile() {
		ForecastWeather forecast = myHost.getLocation().weather.forecast;
		myWeather = null;
		// The interval is looked up by the moment's GMT time. When none covers it, myWeather stays
		// null and the icon and temperature are hidden.
		WeatherInterval interval = forecast.findForecastIntervalForGmt(myMoment.getGmt());
		if (interval != null) {
			myWeather = interval.getWeather();
		}
	
		long localDay = myMoment.getDayStart();
		String title = formatTitle(localDay);
		myTitleTxt.setText(title);
	
		updateTemperatureLabel(interval);
		updateSkyImage();
		myLimitedWeatherStub.setVisible(limitedDay);
		
		getContent().invalidate();
		((LayoutContainer)myLimitedWeatherStub.parent).invalidate();
	}

	private void updateSkyImage() {
		// The icon is hidden for a limited day or when no weather was found.
		boolean visible = !limitedDay && myWeather != null;
		if (!visible) {
			myWeatherIcon.setVisible(false);
			return;
		}
		
		myWeatherIcon.setWeather(myWeather, false);
		myWeatherIcon.setScale(1);
		((UiContainer)myWeatherIcon.parent).invalidate();
	}

	private void updateTemperatureLabel(WeatherInterval interval) {
		TextField label = myTemperatureTxt;
		float temperature = findForecastTemperature(interval);
		// The label is hidden when findForecastTemperature returns NaN, which it does for a
		// limited day or a missing interval or weather.
		boolean visible = !Float.isNaN(temperature) && !limitedDay;
		label.setVisible(visible);
		if (!visible) return;
	
		String text = SettingsStore.formatValue("temperature", temperature, false);
		// The degree sign is added only when the formatted value does not already include one.
		if (!SettingsStore.getInstance().isDegreeSignIncluded()) {
			text += "\u00B0";
		}
	
		label.setText(text);
		((UiContainer)label.parent).invalidate();
	}

	private float findForecastTemperature(WeatherInterval interval) {
		if (limitedDay) return Float.NaN;
	
		if (interval == null || interval.getWeather() == null) return Float.NaN;
	
		// One YoNumber is reused for every call, so each call starts by resetting it with
		// setNumber.
		YoNumber v = myTempYoNumber;
		
		v.setNumber(interval.getWeather().temperature);
	
		// When a next interval exists, t is the fraction of the current interval that the tile's
		// moment has passed. For example, an interval running from 0 to 6 hours with the moment at
		// 3 hours gives t = 0.5. This t and the next interval's temperature are passed to
		// interpolate.
		if (interval.next != null) {
			WeatherInterval interval0 = interval;
			WeatherInterval interval1 = interval.next;
			float t = (float)(myMoment.getGmt() - interval0.getStart())/(interval0.getEnd() - interval0.getStart());
			v.interpolate(interval1.getWeather().temperature, t);
		}
		return v.getValue();
	}

	private void updateTodayTile() {
		float scale = getStage().getUiManager().getScale();
		myTitleTxt.setText(FeatureFlags.translate("Today"));
		long localTimestamp = myMoment.getDayStart();
	
		TextField temperature = myTemperatureTxt;
		String dateText = "";
	
		int month = TimeUtils.getMonth(localTimestamp);
		String weekDayString = TimeFormat.getWeekDayNames().get(TimeUtils.getDayOfWeek(localTimestamp) - 1);
		String dayNum = dateText + TimeUtils.getDayOfMonth(localTimestamp);
		String shortMonth = "";
		// This fails fast with the locale in the message, rather than letting get(month) fail on
		// an empty list.
		if (TimeFormat.getShortMonthNames().size() == 0) throw new RuntimeException("TimeLocale.getShortMonthNames is 0, locale=" +FeatureFlags.getLocale());
		shortMonth = TimeFormat.getShortMonthNames().get(month);
		String language = FeatureFlags.getLanguage(FeatureFlags.getLocale());
		// The weekday name and day number come from the tile's day start. DateFormatter puts them
		// together with the short month name, following the language.
		dateText = DateFormatter.format(weekDayString, shortMonth, dayNum, language);

		// For Persian and Arabic the formatted date is replaced by just the weekday and the day
		// number.
		if ("fa".equals(language) || "ar".equals(language)) {
			// TODO: compose date as Ymd order being sensitive to language
			dateText = weekDayString + " " + dayNum;
		}
	
		myHackContentLayout.setGap(2.5f * scale);
	
		// The date goes into the temperature label, and the weather icon is hidden, because a
		// today tile shows no forecast weather.
		temperature.setX(0);
		temperature.setText(dateText);
	
		myWeatherIcon.setVisible(false);
		((UiContainer)temperature.parent).invalidate();
		
		getContent().invalidate();
	}

	private void validateActivity() {
		// A tile is active only while it has a parent and is visible. Each change of that state
		// adds or removes both the location listener and the touch listener.
		boolean isActive = parent != null && isVisible();
		// An unchanged state returns early, so a listener is never added twice.
		if (myIsActive == isActive) return;
	
		myIsActive = isActive;
	
		if (isActive) {
			myHost.getLocation().onChange.add(onLocationChange);
			startTouchListening();
			// The tile may have missed location changes while inactive, so it rebuilds its content
			// on activation.
			myIsContentInvalid = true;
			invalidateAll();
		} else {
			myHost.getLocation().onChange.remove(onLocationChange);
			stopTouchListening();
		}
	}

	public void startTouchListening() {
		getOnMotion().add(onMotionSignal);
	}

	public void stopTouchListening() {
		getOnMotion().remove(onMotionSignal);
	}

	public void setFocused(boolean value) {
		super.setFocused(value);
		// The host is told after the focus change, so it sees the new state.
		myHost.afterTileFocused(value);
	}
	
	public void validate() {
		// Hidden tiles skip validation, and their pending work waits until they are shown.
		if (!isVisible()) return;
		super.validate();
	}
	
	private String formatTitle(long dayStart) {
		String language = FeatureFlags.getLanguage(FeatureFlags.getLocale());
		return TimeFormat.format(dayStart, language);
	}
	
	/**
	 * Unlike invalidateAll, this marks only the content as stale and asks for one layout pass.
	 */
	public void invalidateContent() {
		myIsContentInvalid = true;
		invalidate();
	}

	public void setSelected(boolean b) {
		if (myIsSelected == b) return;
		myIsSelected = b;
		// The underline visibility is the opposite of the selection state.
		mySelectionUnderline.setVisible(!b);
		invalidateAll();
	}

	public boolean getSelected() {
		return myIsSelected;
	}

	public void setSelectedSkin(DisplayObject selectedSkin) {
		if (mySelectedSkin == selectedSkin) return;
		mySelectedSkin = selectedSkin;
		invalidateSkin();
	}
	
	public void setSelectedSkinRoundTop(DisplayObjectContainer selectedSkinRoundTop) {
		if (mySelectedSkinRoundTop == selectedSkinRoundTop) return;
		mySelectedSkinRoundTop = selectedSkinRoundTop;
		invalidateSkin();
	}

	@Override
	public void setVisible(boolean value) {
		// Setting the same visibility again does nothing, so validateActivity runs only when
		// visibility really changes.
		if (isVisible() == value) return;
		super.setVisible(value);
		validateActivity();
	}
}
