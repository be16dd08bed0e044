/*
 * Declares the HTTP endpoints of a comment service as a Retrofit interface, with static helpers
 * that fill in a default Origin header. Each endpoint method only builds a Retrofit Call, and
 * nothing is sent until the caller executes or enqueues it. Most commenter and comment operations
 * are POSTs that take an Origin header and a request body already built as one string. The two
 * OAuth callbacks are GETs driven by query parameters instead. The helpers in the nested class
 * decide which origin to use and then delegate to the matching interface method.
 */
package app.comments.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface CommentApi {

    /**
     * Every helper follows one pattern. A non-null marker throws UnsupportedOperationException.
     * Otherwise bit 0 of mask decides whether the caller's origin is replaced by a fixed default
     * before the helper calls the matching method on _this. For example, mask 1 drops the origin
     * argument and uses the default, while mask 0 or 2 keeps the argument as given. No other bit
     * of mask is read. The returned Call is the delegate's result typed as a raw Call.
     */
    final class CommentApiDefaults {
        /**
         * Same pattern as the others, but newToken has no body parameter, so the origin is the
         * only argument that can be defaulted.
         */
        public static Call $default$newToken(CommentApi _this, String origin, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: newToken");
            } else {
                // Only the lowest bit is tested, so mask 3 also switches to the default origin.
                if ((mask & 1) != 0) origin = "http://comments.example";
                return _this.newToken(origin);
            }
        }

        public static Call $default$rootCommentList(CommentApi _this, String origin, String requestBody, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: rootCommentList");
            } else {
                if ((mask & 1) != 0) origin = "http://comments.example";
                return _this.rootCommentList(origin, requestBody);
            }
        }

        public static Call $default$subTreeCommentList(CommentApi _this, String origin, String requestBody, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: subTreeCommentList");
            } else {
                if ((mask & 1) != 0) origin = "http://comments.example";
                return _this.subTreeCommentList(origin, requestBody);
            }
        }

        public static Call $default$context(CommentApi _this, String origin, String requestBody, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: context");
            } else {
                if ((mask & 1) != 0) origin = "http://comments.example";
                return _this.context(origin, requestBody);
            }
        }

        public static Call $default$newComment(CommentApi _this, String origin, String requestBody, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: newComment");
            } else {
                if ((mask & 1) != 0) origin = "http://comments.example";
                return _this.newComment(origin, requestBody);
            }
        }

        public static Call $default$self(CommentApi _this, String origin, String requestBody, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: self");
            } else {
                if ((mask & 1) != 0) origin = "http://comments.example";
                return _this.self(origin, requestBody);
            }
        }

        public static Call $default$deleteComment(CommentApi _this, String origin, String requestBody, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: deleteComment");
            } else {
                if ((mask & 1) != 0) origin = "http://comments.example";
                return _this.deleteComment(origin, requestBody);
            }
        }

        public static Call $default$blockedCommenters(CommentApi _this, String origin, String requestBody, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: blockedCommenters");
            } else {
                if ((mask & 1) != 0) origin = "http://comments.example";
                return _this.blockedCommenters(origin, requestBody);
            }
        }

        public static Call $default$blockCommenter(CommentApi _this, String origin, String requestBody, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: blockCommenter");
            } else {
                if ((mask & 1) != 0) origin = "http://comments.example";
                return _this.blockCommenter(origin, requestBody);
            }
        }

        public static Call $default$unblockCommenter(CommentApi _this, String origin, String requestBody, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unblockCommenter");
            } else {
                if ((mask & 1) != 0) origin = "http://comments.example";
                return _this.unblockCommenter(origin, requestBody);
            }
        }

        public static Call $default$updateName(CommentApi _this, String origin, String requestBody, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: updateName");
            } else {
                if ((mask & 1) != 0) origin = "http://comments.example";
                return _this.updateName(origin, requestBody);
            }
        }
    }

    /**
     * Both OAuth callbacks send their two tokens as query parameters on a GET and carry no Origin
     * header, unlike every other endpoint here. This one returns the raw ResponseBody rather than
     * a converted String, so the caller reads and closes the body itself.
     */
    @GET("oauth/app/callback")
    Call<ResponseBody> googleCallback(@Query("commenterToken") String commenterToken, @Query("googleAccessToken") String googleAccessToken);

    /**
     * Same commenter-token handshake as the callback above, but the second credential is sent as
     * idToken and the reply is converted to a String.
     */
    @GET("oauth/app/huawei_callback?")
    Call<String> huaweiCallback(@Query("commenterToken") String commenterToken, @Query("idToken") String idToken);

    /**
     * Each endpoint from here on takes the Origin header plus a request body passed through as one
     * prebuilt string, and returns the reply as a String. Building the request text and parsing
     * the reply both happen in the caller.
     */
    @POST("commenter/self")
    Call<String> self(@Header("Origin") String origin, @Body String requestBody);

    @POST("commenter/update-name")
    Call<String> updateName(@Header("Origin") String origin, @Body String requestBody);

    /**
     * The only Origin-header endpoint that is a GET with no body, so the header is its only input.
     */
    @GET("commenter/token/new")
    Call<String> newToken(@Header("Origin") String origin);

    @POST("comment/rootlist")
    Call<String> rootCommentList(@Header("Origin") String origin, @Body String requestBody);

    @POST("comment/subtreelist")
    Call<String> subTreeCommentList(@Header("Origin") String origin, @Body String requestBody);

    @POST("comment/context")
    Call<String> context(@Header("Origin") String origin, @Body String requestBody);

    @POST("comment/new")
    Call<String> newComment(@Header("Origin") String origin, @Body String requestBody);

    @POST("comment/delete")
    Call<String> deleteComment(@Header("Origin") String origin, @Body String requestBody);

    /**
     * Listing, blocking and unblocking commenters are three POSTs of the same shape, so which
     * commenter is affected depends only on the request string.
     */
    @POST("commenter/blockedCommenters")
    Call<String> blockedCommenters(@Header("Origin") String origin, @Body String requestBody);

    @POST("commenter/block")
    Call<String> blockCommenter(@Header("Origin") String origin, @Body String requestBody);

    @POST("commenter/unblock")
    Call<String> unblockCommenter(@Header("Origin") String origin, @Body String requestBody);
}
