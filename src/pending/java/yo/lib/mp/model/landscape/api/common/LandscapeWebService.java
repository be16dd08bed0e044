package yo.lib.mp.model.landscape.api.common;

import s5.Call;

import u5.GET;
import u5.POST;
import u5.Query;

import yo.lib.mp.model.landscape.ServerLandscapeInfo;

public interface LandscapeWebService {
    /**
     * Get info about a remote Landscape
     * @param lid The landscape id.
     */
    @GET("landscape_info")
    Call<ServerLandscapeInfo> getInfo(@Query("lid") String lid);

    /**
     * cid and lid are sent as query parameters even though this is a POST.
     */
    @POST("dislike")
    Call<ServerLandscapeInfo> postDislike(@Query("cid") String cid, @Query("lid") String lid);

    @POST("like")
    Call<ServerLandscapeInfo> postLike(@Query("cid") String cid, @Query("lid") String lid);
}
