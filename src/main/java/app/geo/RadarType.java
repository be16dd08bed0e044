/*
 * Radar source kinds, each carrying an index, flags for animation and precipitation support, and a
 * string key that getKey returns.
 */
package app.geo;

public enum RadarType {
    NWS_RADAR(0, false, false, "radar_nws"),
    FORECA(1, true, true, "radar_foreca");

    public final String getKey() {
        return this.key;
    }
    private final int index;
    private final boolean hasAnimation;
    private final boolean hasPrecipitation;
    private final String key;

    public final int getIndex() {
        return this.index;
    }

    RadarType(int index, boolean hasAnimation, boolean hasPrecipitation, String key) {
        this.index = index;
        this.hasAnimation = hasAnimation;
        this.hasPrecipitation = hasPrecipitation;
        this.key = key;
    }
}
