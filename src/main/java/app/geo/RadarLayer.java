/*
 * Radar layers, each pairing a RadarType source with its own integer index. Several Foreca layers
 * share one source but keep separate indexes.
 */
package app.geo;

public enum RadarLayer {
    NWS_RADAR(RadarType.NWS_RADAR, 0),
    FORECA_PRECIP_FORECAST(RadarType.FORECA, 1),
    /**
     * Index values do not follow declaration order: this layer has 22 while the next has 5, so
     * ordinal() and getIndex() differ.
     */
    FORECA_PRECIP_FORECAST_15MIN(RadarType.FORECA, 22),
    FORECA_EU_RADAR(RadarType.FORECA, 5),
    FORECA_NA_RADAR(RadarType.FORECA, 10),
    FORECA_JAPAN_RADAR(RadarType.FORECA, 20),
    FORECA_AUSTRALIA_RADAR(RadarType.FORECA, 21);

    public final RadarType getSource() {
        return this.source;
    }
    private final RadarType source;
    private final int index;

    public final int getIndex() {
        return this.index;
    }

    RadarLayer(RadarType source, int index) {
        this.source = source;
        this.index = index;
    }
}
