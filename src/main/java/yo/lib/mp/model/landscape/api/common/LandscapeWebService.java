package yo.lib.mp.model.landscape.api.common;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import yo.lib.mp.model.landscape.ServerLandscapeInfo;
import yo.lib.mp.model.landscape.ServerShowcase;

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

    /** The showcase: the categories of remote landscapes. */
    @GET("showcase")
    Call<ServerShowcase> getShowcase();
}
