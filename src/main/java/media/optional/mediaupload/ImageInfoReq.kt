/*
 * Request body that pairs an image token and an encrypted header with one ImageInfoData entry.
 */
package media.optional.mediaupload

import com.google.gson.annotations.SerializedName

data class ImageInfoReq(
    @SerializedName("image_token")
    val imageToken: String,
    @SerializedName("image_info")
    val imageInfo: ImageInfoData,
    @SerializedName("encrypted_header")
    val secureHeader: String
)
