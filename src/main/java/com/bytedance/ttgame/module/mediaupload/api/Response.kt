package com.bytedance.ttgame.module.mediaupload.api

/**
 * The server's JSON envelope: code 0 is success, any other code comes with a message.
 */
data class Response<T>(
    val code: Int,
    val message: String?,
    val data: T?
)
