package yo.comments.google.api.model

/** The answer of the sign-in provider's token endpoint ([app.auth.TokenApi]); nothing reads its fields. */
class TokenResponse
