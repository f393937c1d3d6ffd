/*
 * Declares the three Retrofit endpoints the image flow uses: upload parameters for an image token,
 * an image's URL by uuid, and an image review. Each returns the SDK Call around the server's
 * Response envelope, so a caller enqueues a ResponseCallback and then checks the envelope's code.
 */
package com.bytedance.ttgame.module.mediaupload

import com.bytedance.retrofit2.Call
import com.bytedance.ttgame.module.mediaupload.api.DownLoadImageResult
import com.bytedance.ttgame.module.mediaupload.api.Response
import media.optional.mediaupload.FetchUploadParamResult
import media.optional.mediaupload.ImageInfoReq
import media.optional.mediaupload.ReviewResult
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The game server's image API, relative to the server URL that MediaUploadService picks.
 */
interface Request {
    /**
     * Its answer holds the cloud upload token and host, and the size and ratio limits that the
     * upload is checked against.
     */
    @GET("gsdk/media/upload_params")
    fun acquireUploadParams(@Query("image_token") imageToken: String): Call<Response<FetchUploadParamResult>>

    @GET("gsdk/media/image_url")
    fun queryImageUrl(@Query("uuid") uuid: String): Call<Response<DownLoadImageResult>>

    // A null uniqueId leaves the parameter out.
    @POST("gsdk/media/review")
    fun requestReviewImage(
        @Query("unique_id") uniqueId: String?,
        @Query("secure_switch") secureSwitch: Boolean,
        @Body req: ImageInfoReq
    ): Call<Response<ReviewResult>>
}
