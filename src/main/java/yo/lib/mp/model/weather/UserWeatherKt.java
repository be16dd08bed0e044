/*
 * Constants for user-chosen weather: six weather ids, settings keys and a default expiry, plus a
 * display description for each id.
 */
package yo.lib.mp.model.weather;

import java.util.Map;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

public final class UserWeatherKt {
    /**
     * The ids double as keys of idToDescription, so a new id also needs an entry there to get a
     * description.
     */
    public final static String ID_WEATHER_RAIN = "rain";
    public final static String ID_WEATHER_OVERCAST = "overcast";
    public final static String ID_WEATHER_PARTLY_CLOUDY = "partlyCloudy";
    public final static String ID_WEATHER_CLEAR = "clear";
    public final static String ID_WEATHER_THUNDERSTORM = "thunderstorm";
    public final static String ID_WEATHER_SNOW = "snow";

    private static final String KEY_WEATHER = "weather";
    private static final String KEY_EXPIRATION_AGE_MS = "expirationAgeMs";
    /**
     * Default expiry age in milliseconds: 900000 ms is 15 minutes.
     */
    private static final long EXPIRATION_AGE_DEFAULT = 900000L;
    private static final String KEY_GMT_OBSERVED = "gmtObserved";
    private static final String KEY_WEATHER_ID = "weatherId";

    /**
     * The description of each weather id.
     */
    static final Map<String, String> idToDescription = MapsKt.mapOf(TuplesKt.to(ID_WEATHER_RAIN, "Rain"), TuplesKt.to(ID_WEATHER_OVERCAST, "Overcast"),
            TuplesKt.to(ID_WEATHER_PARTLY_CLOUDY, "Partly Cloudy"), TuplesKt.to(ID_WEATHER_CLEAR, "Clear"), TuplesKt.to(ID_WEATHER_THUNDERSTORM, "Thunderstorm"),
            TuplesKt.to(ID_WEATHER_SNOW, "Snow"));
}
