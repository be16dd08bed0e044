/*
 * Keeps one radar access token and fetches the server's capabilities, from a configured data
 * provider or over HTTP from the radar server. getAccessToken renews the cached token under this
 * object's lock. Each request goes through fetch, and a 401 there clears the token so the next
 * call asks for a new one.
 */
package app.auth;

import java.io.IOException;

import app.config.RadarAppContext;
import http.HttpClientFactory;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import rs.weather.radar.foreca.model.AuthenticationData;
import rs.weather.radar.foreca.model.CapabilitiesData;
import yo.lib.utils.GsonUtils;

/**
 * The radar server's access token, asked for again a minute before it expires or once the server
 * refuses it, and the server's capabilities. Calls block: run them off the main thread.
 */
public final class AuthController {
    /**
     * Tokens are renewed this long before their stated expiry, so a request does not go out with
     * one about to lapse.
     */
    private static final long EXPIRY_MARGIN_MS = 60 * 1000L;
    private final AuthConfig config;
    /** Shared with the tile source. */
    public final OkHttpClient client = HttpClientFactory.INSTANCE.create();
    /**
     * Null before the first call and after invalidate; guarded by this object's lock.
     */
    private AuthenticationData auth;

    public AuthController(AuthConfig config) {
        this.config = config;
    }

    public String getBaseUrl() {
        return config.baseUrl;
    }

    public synchronized String getAccessToken() throws IOException {
        long now = System.currentTimeMillis();
        // expiresIn counts seconds: a token stamped at 0 with 3600 is renewed once now passes
        // 3,540,000 ms.
        if (auth == null || auth.timestamp + auth.expiresIn * 1000L - EXPIRY_MARGIN_MS < now) {
            AuthDataProvider provider = config.getDataProvider();
            AuthenticationData data;
            // A provider's data is taken as it comes, its timestamp included.
            if (provider != null) {
                data = provider.getAuthenticationData();
            } else {
                String url = config.baseUrl + "authorize/token?client=" + RadarAppContext.INSTANCE.getNetworkId();
                data = (AuthenticationData) GsonUtils.fromJson(fetch(new Request.Builder().url(url).post(RequestBody.create(null, new byte[0])).build()), AuthenticationData.class);
                // Stamped with the time taken before the request, so the expiry counts from
                // slightly early.
                data.timestamp = now;
            }
            auth = data;
        }
        return auth.accessToken;
    }

    /** Forgets the token that the server refused. */
    public synchronized void invalidate() {
        auth = null;
    }

    public CapabilitiesData getCapabilities(int api) throws IOException {
        AuthDataProvider provider = config.getDataProvider();
        // With a provider, no token is fetched and the api version goes unused.
        if (provider != null) return provider.getCapabilitiesData();
        String url = config.baseUrl + "api/v" + api + "/capabilities?token=" + getAccessToken();
        return (CapabilitiesData) GsonUtils.fromJson(fetch(new Request.Builder().url(url).build()), CapabilitiesData.class);
    }

    private String fetch(Request request) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            // Cleared before the throw, so the caller's next try asks for a fresh token.
            if (response.code() == 401) invalidate();
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " " + request.url());
            // The response closes when the try block ends, after the body is read.
            return response.body().string();
        }
    }
}
