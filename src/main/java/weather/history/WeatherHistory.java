/*
 * Keeps four weather moments and four times, and classifies weather into precipitation codes and
 * time-of-day periods. The static helpers map a moment to NO, RA, HA or TS, and a time to one of
 * four day periods. The instance accessors read and write index 0 as the first moment and index 3
 * as the last.
 */
package weather.history;

import time.TimeUtils;

import rs.lib.mp.RsError;

import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.part.Precipitation;

/**
 * Controls weather history for the forecast
 */
class WeatherHistory {
  private static final int NO = -1;
  private static final int RA = 1;
  private static final int HA = 2;
  private static final int TS = 3;
  private static final int MORNING = 0;
  private static final int AFTERNOON = 1;
  private static final int EVENING = 2;
  private static final int NIGHT = 3;
  public RsError error;
  public MomentWeather[] moments = new MomentWeather[4];
  public long[] times = new long[4];
  
  
  /**
   * Returns precipitation type in numeric representation
   * 2 - hail
   * 1 - rain
   * -1 - no precipitation
   * 3 - thunderstorm
   */
  static public int precipitationType(MomentWeather moment) {
    int t = NO;
    Precipitation precipitation = moment.sky.precipitation;
    if (precipitation.isRain()) {
      t = RA;
    }
    else if (precipitation.isHail()) {
      t = HA;
    }
    // Thunderstorm overrides rain or hail, so rain with thunder returns 3.
    if (moment.sky.thunderstorm.have()) t = TS;
    return t;
  }

  static public int timeOfDayIndex(long millis) {
    int hour = TimeUtils.getHour(millis);
    // Hours 5 to 11 give morning, 12 to 16 afternoon, 17 to 21 evening, and the rest night; hour
    // 22 or 3 returns NIGHT (3).
    return hour >= 5 && hour < 12 ? MORNING : hour >= 12 && hour < 17 ? AFTERNOON : hour >= 17 && hour < 22 ? EVENING : NIGHT;
  }
  
  public MomentWeather getLastMoment() {
    return this.moments[3];
  }
  
  public MomentWeather getFirstMoment() {
    return this.moments[0];
  }
  
  /**
   * Replaces times with a zeroed array and leaves moments untouched.
   */
  public void resetTimes() {
    this.times = new long[4];
  }
  
  public void setFirstMoment(MomentWeather moment) {
    this.moments[0] = moment;
  }
}
