package app.auth;

/** Where the radar's token and capabilities come from: the radar server at the base URL, or a data provider. */
public final class AuthConfig {
    /**
     * Paths are appended directly, so this must end with a slash.
     */
    public final String baseUrl;
    private AuthDataProvider dataProvider;

    public AuthConfig(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * With a provider set, the token and capabilities come from it and the server is not asked.
     */
    public void setDataProvider(AuthDataProvider provider) {
        dataProvider = provider;
    }

    public AuthDataProvider getDataProvider() {
        return dataProvider;
    }
}
