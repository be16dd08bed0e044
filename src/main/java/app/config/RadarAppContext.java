package app.config;

import core.AppContext;

/** The radar server's settings that the radar screen was opened with. */
public final class RadarAppContext {
    public static final RadarAppContext INSTANCE = new RadarAppContext();
    private String baseUrl;
    private String networkId;
    private String contentProviderId;

    private RadarAppContext() {
    }

    /**
     * Replaces all three at once; a null leaves that value unset.
     */
    public void setWeatherData(String baseUrl, String networkId, String contentProviderId) {
        this.baseUrl = baseUrl;
        this.networkId = networkId;
        this.contentProviderId = contentProviderId;
    }

    /** The id the radar server knows this app by (the app's package name when not given). */
    public String getNetworkId() {
        // Falls back to the package name while no network id is set, null included.
        return networkId != null ? networkId : AppContext.get().getContext().getPackageName();
    }

    /** The radar data's provider that the tiles are asked of, or null for the server's own. */
    public String getContentProviderId() {
        return contentProviderId;
    }
}
