/*
 * The image URL that the image_url endpoint answers; it may be null.
 */
package com.bytedance.ttgame.module.mediaupload.api

import com.google.gson.annotations.SerializedName

data class DownLoadImageResult(
    @SerializedName("url")
    val url: String?
)
