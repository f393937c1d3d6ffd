/*
 * Describes one uploaded image as a Gson-mapped JSON object. When it is built in Kotlin without
 * them, the name and hash default to empty and both dimensions to 80.
 */
package media.optional.mediaupload

import com.google.gson.annotations.SerializedName

data class ImageInfoData(
    @SerializedName("success")
    val success: Boolean,

    @SerializedName("image_uri")
    val imageUri: String,

    @SerializedName("file_name")
    val fileName: String = "",

    @SerializedName("image_md5")
    val imageMd5: String = "",

    @SerializedName("image_width")
    val imageWidth: Int = 80,

    @SerializedName("image_height")
    val imageHeight: Int = 80
)
