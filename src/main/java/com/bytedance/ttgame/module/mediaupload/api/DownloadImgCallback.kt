/*
 * Answers fetchGameImage, handing back the caller's extra string unchanged.
 */
package com.bytedance.ttgame.module.mediaupload.api

interface DownloadImgCallback {
    fun onDownloadSuccess(result: DownLoadImageResult, extra: String?)

    fun onDownloadFailed(error: ErrorResponse, extra: String?)
}
