package app.auth;

import java.util.Map;

import u5.j_2;
import u5.o_2;

import yo.comments.google.api.model.TokenResponse;

public interface TokenApi {
    /**
     * Sends the body to the "token" endpoint, with the given headers attached to the request.
     */
    @o_2("token")
    s5.b_2<TokenResponse> requestToken(@j_2 Map<String, String> headers, @u5.a_2 String body);
}
