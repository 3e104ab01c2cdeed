package com.renmemex.stickerlib.api;

import com.renmemex.stickerlib.model.MasterJson;
import com.renmemex.stickerlib.model.StickerMain;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface ApiInterface {

    @GET("api/hair")
    Call<MasterJson> getHairMasterJson();

    @GET("api/beard")
    Call<MasterJson> getBeardMasterJson();

    @GET("api/accessories")
    Call<MasterJson> getAccessoriesMasterJson();

    @GET("api/tattoos")
    Call<MasterJson> getTattoosMasterJson();

    @GET("api/stickers/{catId}")
    Call<StickerMain> getStickerMain(@Path("catId") int catId);
}
