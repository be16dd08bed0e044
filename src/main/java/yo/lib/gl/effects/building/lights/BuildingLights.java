package yo.lib.gl.effects.building.lights;

import java.util.Random;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.time.Moment;
import time.TimeUtils;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.ServerLocationInfo;
import yo.lib.mp.model.location.moment.Astro;

/**
 * The lit windows of a building, by the hour at its location. Each room of the
 * {@link #windowSheet} gets its people's hours when the sheet is complete, after the building's
 * {@link #type}: homes are lit from waking until bedtime, business rooms on working days in working
 * hours (a few duty rooms all night), duty buildings all the time. A room's windows show while its
 * people are in and it is dark outside: the sun is low at the place, or, where the place is not
 * known, it is night by the clock. While playing, the lights follow the moment as it changes.
 */
public class BuildingLights extends DisplayObjectContainer {
	/** Homes. */
	public static final int TYPE_LIVING = 0;
	/** Lit round the clock: hangars, stations, hospitals. */
	public static final int TYPE_DUTY = 1;
	/** Offices and shops. */
	public static final int TYPE_BUSINESS = 2;
	/** Rooms light up when the sun is lower than this, in degrees. */
	private static final double DUSK_ELEVATION = 3;

	public final BuildingWindowSheet windowSheet;
	public int type = TYPE_LIVING;
	private Moment moment;
	private LocationInfo locationInfo;
	private boolean play;
	private boolean listening;
	/** Per room: the hour its people come in (or wake) and the hour they leave (or sleep), past 24 for after midnight. */
	private float[] starts;
	private float[] ends;
	/** Per room: whether its people keep the light on at weekends too. */
	private boolean[] weekends;
	private boolean[] lit;
	/**
	 * A single listener instance, so remove finds what add put in.
	 */
	private final EventListener<Event> momentListener = e -> update();

	/** Lights for up to {@code capacity} windows. */
	public BuildingLights(int capacity) {
		windowSheet = new BuildingWindowSheet(capacity);
		addChild(windowSheet);
	}

	public void setMoment(Moment moment) {
		// Listening moves only when the moment changes. The update below runs either way.
		if (this.moment != moment) {
			listen(false);
			this.moment = moment;
			listen(play);
		}
		update();
	}

	public void setLocationInfo(LocationInfo locationInfo) {
		this.locationInfo = locationInfo;
		update();
	}

	public void setPlay(boolean play) {
		if (this.play == play) {
			return;
		}
		this.play = play;
		// Paused lights keep their last state until setMoment or setLocationInfo updates them.
		listen(play);
		if (play) {
			update();
		}
	}

	/** Colours the windows as the lamps' light looks through the air. */
	public void updateAirColorTransform(float[] ct) {
		DisplayUtil.applyColorTransform(windowSheet, ct);
	}

	@Override
	public void dispose() {
		listen(false);
		super.dispose();
	}

	private void listen(boolean value) {
		// The flag keeps the listener from being added or removed twice. With no moment, setMoment
		// listens later.
		if (moment == null || listening == value) {
			return;
		}
		listening = value;
		if (value) {
			moment.onChange.add(momentListener);
		} else {
			moment.onChange.remove(momentListener);
		}
	}

	private void update() {
		// Schedules need the room count, which is final only once the sheet is complete.
		if (moment == null || !windowSheet.isComplete()) {
			return;
		}
		// Made once, at the first update. Changing type afterwards does not remake them.
		if (starts == null) {
			createSchedules();
		}
		long localTime = moment.getLocalTime();
		float hour = TimeUtils.getHoursOfDay(localTime);
		boolean dark = isDark(hour);
		long day = moment.getDayStart();
		// After midnight the people of the evening before are still up.
		boolean weekend = isWeekend(day);
		boolean weekendBefore = isWeekend(day - TimeUtils.DAY_MS);
		for (int i = 0; i < lit.length; i++) {
			// For example, at 0:30 a home room ending at 24.7 is still lit from the evening
			// before, since 24.5 < 24.7.
			boolean in = isIn(i, hour, weekend) || isIn(i, hour + 24, weekendBefore);
			lit[i] = dark && in;
		}
		windowSheet.setLitRooms(lit);
	}

	private boolean isIn(int room, float hour, boolean weekend) {
		// Duty rooms always have weekends set, so only ordinary business rooms go dark.
		if (type == TYPE_BUSINESS && weekend && !weekends[room]) {
			return false;
		}
		float start = starts[room];
		// For example, a 6.0 start becomes 7.5 at weekends.
		if (type == TYPE_LIVING && weekend) {
			// a lie-in
			start += 1.5F;
		}
		// The end is exclusive, so a room from 0 to 0 is never in.
		return hour >= start && hour < ends[room];
	}

	private void createSchedules() {
		int n = windowSheet.getRoomCount();
		// A fresh Random, so each building and each run gets other schedules.
		Random random = new Random();
		starts = new float[n];
		ends = new float[n];
		weekends = new boolean[n];
		lit = new boolean[n];
		for (int i = 0; i < n; i++) {
			// About 8% of business rooms behave as duty rooms.
			if (type == TYPE_DUTY || (type == TYPE_BUSINESS && random.nextFloat() < 0.08F)) {
				starts[i] = 0;
				ends[i] = 24;
				weekends[i] = true;
			} else if (type == TYPE_BUSINESS) {
				// In from 7:00 to 9:30, out from 16:30 to 20:30. About 15% also work weekends.
				starts[i] = 7 + random.nextFloat() * 2.5F;
				ends[i] = 16.5F + random.nextFloat() * 4;
				weekends[i] = random.nextFloat() < 0.15F;
			} else if (random.nextFloat() < 0.2F) {
				// nobody home
				starts[i] = 0;
				ends[i] = 0;
			} else {
				// Waking from 5:30 to 8:00, sleeping from 21:00 to 25:30, i.e. up to 1:30 after
				// midnight.
				starts[i] = 5.5F + random.nextFloat() * 2.5F;
				ends[i] = 21 + random.nextFloat() * 4.5F;
			}
		}
	}

	private boolean isDark(float hour) {
		ServerLocationInfo server = getServerInfo();
		double elevation = server == null ? Double.NaN
			: Astro.computeSunElevation(moment.getGmt(), server.getLatitude(), server.getLongitude());
		if (Double.isNaN(elevation)) {
			// Clock fallback: dark before 6 and from 18 on.
			return hour < 6 || hour >= 18;
		}
		return elevation < DUSK_ELEVATION;
	}

	private boolean isWeekend(long localDay) {
		// An unknown place keeps working days.
		return locationInfo != null && locationInfo.isWeekend(localDay);
	}

	private ServerLocationInfo getServerInfo() {
		if (locationInfo == null) {
			return null;
		}
		try {
			return locationInfo.getServerInfo();
		} catch (IllegalStateException e) {
			// not read yet
			return null;
		}
	}
}
