/*
 * Failure code and message given to both failure callbacks.
 */
package com.bytedance.ttgame.module.mediaupload.api

data class ErrorResponse(
    val code: Int,
    val message: String?
)
