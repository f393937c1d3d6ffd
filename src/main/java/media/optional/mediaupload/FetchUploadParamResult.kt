/*
 * Holds the upload settings parsed from a JSON response through the Gson field names. The image
 * upload task reads the token, host and numeric limits from it when it builds an uploader.
 */
package media.optional.mediaupload

import com.google.gson.annotations.SerializedName

data class FetchUploadParamResult(
    @SerializedName("vcloud_token")
    val vCloudToken: String,

    @SerializedName("vcloud_host")
    val host: String,

    @SerializedName("file_retry_count")
    val fileRetryCount: Int,

    @SerializedName("slice_retry_count")
    val sliceRetryCount: Int,

    @SerializedName("slice_timeout")
    val sliceTimeout: Int,

    @SerializedName("socket_num")
    val socketNum: Int,

    @SerializedName("max_fail_times")
    val maxFailTimes: Int,

    @SerializedName("max_image_volumn")
    val maxImageSize: Int,

    @SerializedName("image_ratio")
    val imageRatio: String?
)
