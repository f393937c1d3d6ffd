/*
 * Final upload outcome; the tests expect code 0, "success" and reviewResult true.
 */
package com.bytedance.ttgame.module.mediaupload.api

data class UploadImageResult(
    val code: Int,
    val message: String?,
    val reviewResult: Boolean?
)
