package app.weather;

import yo.lib.mp.model.weather.WeatherInterval;
import yo.lib.mp.model.yodata.YoNumber;

/** Extracts temperature values from weather intervals. */
public final class TemperatureReader {
    /**
     * Returns null rather than NaN, so callers must null-check.
     */
    public static final Float getTemperature(WeatherInterval i) {
        return extractTemperature(i);
    }

    /** Returns null when the temperature is not a number. */
    private static final Float extractTemperature(WeatherInterval it) {
        YoNumber temperatureNumber = it.getWeather().temperature;
        // NaN marks a missing reading, and it is mapped to null instead of being passed on as a
        // number.
        if (temperatureNumber.isNan()) {
            return null;
        }

        return temperatureNumber.getValue();
    }
}
