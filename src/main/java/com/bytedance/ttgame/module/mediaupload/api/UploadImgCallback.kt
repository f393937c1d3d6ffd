package com.bytedance.ttgame.module.mediaupload.api

/**
 * Every callback echoes the "extra" entry of the caller's map.
 */
interface UploadImgCallback {
    fun onUploadSuccess(result: UploadImageResult, extra: String?)

    fun onUploading(progress: Long, extra: String?)

    fun onUploadFailed(error: ErrorResponse, extra: String?)
}
