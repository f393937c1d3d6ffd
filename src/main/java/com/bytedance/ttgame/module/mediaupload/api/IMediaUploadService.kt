/*
 * Game-facing calls: upload an image described by a map, and fetch its URL by uuid, both answered
 * through callbacks.
 */
package com.bytedance.ttgame.module.mediaupload.api

import android.app.Activity

interface IMediaUploadService {
    fun uploadGameImage(context: Activity, map: MutableMap<String, String>, callback: UploadImgCallback)

    fun fetchGameImage(context: Activity, uuid: String, extra: String?, callback: DownloadImgCallback)
}
