package app.auth;

import rs.weather.radar.foreca.model.AuthenticationData;
import rs.weather.radar.foreca.model.CapabilitiesData;

/** Gives the radar's access token and capabilities instead of the radar server. */
public interface AuthDataProvider {
    /**
     * Its timestamp and expiresIn decide when AuthController asks again.
     */
    AuthenticationData getAuthenticationData();

    CapabilitiesData getCapabilitiesData();
}
