package yo.lib.mp.model.landscape.api.common;

public final class LandscapeWebClientKt {
    /**
     * Tag used for log output of the landscape web client.
     */
    private static final String LOG_TAG = "LandscapeWebClient";
}
