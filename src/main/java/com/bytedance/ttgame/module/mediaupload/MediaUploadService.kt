/*
 * Uploads a game image in three network stages and looks up a stored image by uuid, reporting
 * every outcome through the caller's callback with the map's "extra" value passed back unchanged.
 * uploadGameImage checks its input, storage permission and login, then fetches upload parameters
 * with the image token. checkThenUploadVCloud checks the local file against limits taken from
 * those parameters and hands the file to MediaUploadStarter. Its result feeds requestReview, which
 * only then calls onUploadSuccess. Each stage stops at its first failure, and most failures are
 * also sent to UploadErrorReporter with the same numeric code the callback receives.
 */
package com.bytedance.ttgame.module.mediaupload

import android.Manifest
import android.app.Activity
import com.bytedance.retrofit2.Call
import com.bytedance.ttgame.framework.module.network.IRetrofit
import com.bytedance.ttgame.framework.module.network.IRetrofitService
import com.bytedance.ttgame.framework.module.spi.ServiceManager
import com.bytedance.ttgame.framework.module.util.PermissionUtil
import com.bytedance.ttgame.framework.module.util.isI18nFlavor
import com.bytedance.ttgame.module.mediaupload.api.DownLoadImageResult
import com.bytedance.ttgame.module.mediaupload.api.DownloadImgCallback
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.IMediaUploadService
import com.bytedance.ttgame.module.mediaupload.api.Response
import com.bytedance.ttgame.module.mediaupload.api.UploadImageResult
import com.bytedance.ttgame.module.mediaupload.api.UploadImgCallback
import com.bytedance.ttgame.module.secure.api.ISecureService
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants
import com.bytedance.ttgame.sdk.module.core.internal.GameSdkConfig
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import media.main.HttpResponse
import media.main.ResponseCallback
import media.optional.mediaupload.ALL_SERVICE_NAME
import media.optional.mediaupload.FetchUploadParamResult
import media.optional.mediaupload.ImageFileUtil
import media.optional.mediaupload.ImageInfo
import media.optional.mediaupload.ImageInfoData
import media.optional.mediaupload.ImageInfoReq
import media.optional.mediaupload.MediaUploadStarter
import media.optional.mediaupload.ReviewResult
import media.optional.mediaupload.StatusMonitor
import media.optional.mediaupload.UploadErrorReporter
import media.optional.mediaupload.UploadListener
import java.io.File

/**
 * Implements IMediaUploadService on one Retrofit instance, whose base URL is fixed when the object
 * is built; all three request types are made through it.
 */
class MediaUploadService : IMediaUploadService {

    /**
     * Starts as the online server URL; the init block below may replace it before anything reads
     * it.
     */
    private var url: String = ChannelConstants.GSDK_SERVER_URL

    // Uses the BOE or online environment according to the app config.
    init {

        // For example, with BOE true and isI18nFlavor() false, the CN BOE URL is used; with BOE
        // false, flavor is ignored.
        url = if (BOE) {
            if (isI18nFlavor()) {
                BOE_OVERSEA_URL
            } else {
                BOE_CN_URL
            }
        } else {
            ChannelConstants.GSDK_SERVER_URL
        }
    }

    /**
     * Must stay declared after the init block: property initializers and init blocks run in source
     * order, so moving this above would build Retrofit with the default URL instead of the BOE
     * one.
     */
    private val retrofit: IRetrofit = (ServiceManager.get()
        .getService(IRetrofitService::class.java) as IRetrofitService).createNewRetrofit(url)

    companion object {

        // Read once, when the companion is first loaded; later changes in SdkCoreData are not
        // seen, only writes through the debug property.
        private var DEBUG= SdkCoreData.getInstance().isDebug

        // Also captured once at class load; it picks the base URL and decides whether
        // requestReview sends the unique id.
        private var BOE = SdkCoreData.getInstance().config.mIsBoe

        const val IMAGE_REQUEST_PERMISSIONS_CODE = 1231

        // Fallback limit of 102400 when the upload parameters carry no maxImageSize; it is
        // compared with ImageFileUtil.getFileSize, so its unit is whatever that returns.
        private const val IMAGE_MAX_SIZE_UPLOAD = 100 * 1024

        // Fallback ratio limit when the server's imageRatio string is missing or not a number.
        private const val IMAGE_MAX_RATIO_UPLOAD = 1.8

        const val BOE_CN_URL = "https://image-cn.boe.example/"

        const val BOE_OVERSEA_URL = "https://image-sg.boe.example/"

        // Gives read and write access to the private DEBUG flag.
        var debug: Boolean
            get() = DEBUG
            set(value) {
                DEBUG = value
            }

        // Body code that marks success in all three server responses; any other code is passed on
        // as a failure with the server's message.
        const val SUCCESS = 0
    }

    /**
     * Entry point of the upload chain. Checks run cheapest first, so a bad request fails before
     * any network call is made.
     */
    override fun uploadGameImage(
        context: Activity,
        map: MutableMap<String, String>,
        callback: UploadImgCallback
    ) {
        // Both values come from the caller's map; "image_token" is read again by requestReview, so
        // it must still be in the same map then.
        val filePath = map["file_path"]
        val imageToken = map["image_token"]
        // A missing key or a value of only spaces fails with code 7.
        if (filePath.isNullOrBlank() || imageToken.isNullOrBlank()) {
            callback.onUploadFailed(
                ErrorResponse(
                    7,
                    context.resources.getString(R.string.gsdk_mediaupload_image_path_or_token_error)
                ), map["extra"]
            )
            return
        }
        // Without read access to external storage the file cannot be checked or read later, so
        // this fails early with code 13.
        if (!PermissionUtil.hasPermissions(
                context,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            )
        ) {
            callback.onUploadFailed(
                ErrorResponse(
                    13,
                    context.resources.getString(R.string.gsdk_mediaupload_permission_deny_error)
                ), map["extra"]
            )
            return
        }
        // An empty or null unique id means the user is not logged in, and the request stops with
        // code 8.
        if (GameSdkConfig.getUniqueId().isNullOrEmpty()) {
            callback.onUploadFailed(
                ErrorResponse(
                    8,
                    context.resources.getString(R.string.gsdk_mediaupload_not_login)
                ), map["extra"]
            )
            return
        }
        // The upload parameters returned for this token set the ratio and size limits used in
        // checkThenUploadVCloud.
        val request = retrofit.create(Request::class.java)
        request.acquireUploadParams(imageToken)
            .enqueue(object : ResponseCallback<Response<FetchUploadParamResult>> {
                override fun onResponse(
                    call: Call<Response<FetchUploadParamResult>>?,
                    response: HttpResponse<Response<FetchUploadParamResult>>?
                ) {
                    // An HTTP success with a non-zero body code is a server-side refusal, reported
                    // as code 3 with the server's message.
                    if (response != null && response.isSuccessful) {
                        if (response.body().code == SUCCESS) {
                            val fetchUploadParamResult = response.body().data
                            checkThenUploadVCloud(
                                fetchUploadParamResult,
                                filePath, callback, map, context
                            )
                        } else {
                            callback.onUploadFailed(
                                ErrorResponse(
                                    3,
                                    response.body().message
                                ), map["extra"]
                            )
                            UploadErrorReporter.reportUploadError(
                                3,
                                response.body().message
                            )
                        }
                    } else {
                        // The message starts with the HTTP status, e.g. a 500 reply gives "500"
                        // followed by the localized parameter error text.
                        callback.onUploadFailed(
                            ErrorResponse(
                                3,
                                response?.code().toString() + context.resources.getString(
                                    R.string.gsdk_mediaupload_fetch_upload_params_error
                                )
                            ), map["extra"]
                        )
                        UploadErrorReporter.reportUploadError(
                            3,
                            "get upload params failed"
                        )
                    }
                }

                // A transport failure is reported as code 1 and, unlike the branches above, is not
                // sent to UploadErrorReporter.
                override fun onFailure(
                    call: Call<Response<FetchUploadParamResult>>?,
                    throwable: Throwable?
                ) {
                    callback.onUploadFailed(
                        ErrorResponse(
                            1,
                            context.resources.getString(R.string.gsdk_mediaupload_fetch_upload_params_error)
                        ), map["extra"]
                    )
                }

            })
    }

    /**
     * Runs inside the parameter callback, so fetchUploadParamResult may be null; each limit then
     * falls back to its companion constant.
     */
    private fun checkThenUploadVCloud(
        fetchUploadParamResult: FetchUploadParamResult?,
        filePath: String,
        callback: UploadImgCallback,
        params: MutableMap<String, String>,
        context: Activity
    ) {
        // Existence is checked before format, ratio and size, since those all read the file.
        if (!ImageFileUtil.isFileExist(filePath)) {
            callback.onUploadFailed(
                ErrorResponse(
                    9,
                    context.resources.getString(R.string.gsdk_mediaupload_image_not_exist)
                ), params["extra"]
            )
            UploadErrorReporter.reportUploadError(
                9,
                "image not exists"
            )
            return
        }
        // An empty extension means ImageFileUtil did not accept the format, giving code 10.
        val format = ImageFileUtil.getImageFileExt(filePath)
        if (format.isEmpty()) {
            callback.onUploadFailed(
                ErrorResponse(
                    10,
                    context.resources.getString(R.string.gsdk_mediaupload_image_format_error)
                ), params["extra"]
            )
            UploadErrorReporter.reportUploadError(
                10,
                "image's format doesn't conform to the rules"
            )
            return
        }

        // For example, imageRatio "2.5" allows ratios up to 2.5, while null or "abc" falls back to
        // 1.8, so an image whose ratio is 2.0 fails with code 11.
        val maxRatioString = fetchUploadParamResult?.imageRatio
        val maxRatio = (maxRatioString?.toDoubleOrNull() ?: IMAGE_MAX_RATIO_UPLOAD)
        if (ImageFileUtil.getImageRatio(filePath) > maxRatio) {
            callback.onUploadFailed(
                ErrorResponse(
                    11,
                    context.resources.getString(R.string.gsdk_mediaupload_image_ratio_error)
                ), params["extra"]
            )
            UploadErrorReporter.reportUploadError(
                11,
                "image's ratio doesn't conform to the rules"
            )
            return
        }
        // Only a size strictly above the limit fails; a file exactly at the limit is accepted.
        val isTooLarge =
            ImageFileUtil.getFileSize(File(filePath)) > (fetchUploadParamResult?.maxImageSize
                ?: IMAGE_MAX_SIZE_UPLOAD)
        if (isTooLarge) {
            callback.onUploadFailed(
                ErrorResponse(
                    2,
                    context.resources.getString(R.string.gsdk_mediaupload_image_size_error)
                ), params["extra"]
            )
            UploadErrorReporter.reportUploadError(
                2,
                "image's size doesn't conform to the rules"
            )
            return
        }

        // Passes the fetched parameters on unchanged; the listener turns a finished upload into a
        // review request instead of reporting success directly.
        MediaUploadStarter.startUpload(
            param = fetchUploadParamResult,
            path = filePath,
            listener = object : UploadListener {
                // The upload is not yet counted as a success here; success is reported only after
                // the review call passes.
                override fun onResult(imageInfo: ImageInfo) {
                    requestReview(context, callback, params, imageInfo)
                }

                // Progress goes straight to the caller, with the same extra value as the final
                // result.
                override fun onProgress(progress: Long) {
                    callback.onUploading(progress, params["extra"])
                }

                // Keeps the uploader's own error code; only a null message is replaced with the
                // localized upload error text.
                override fun onError(code: Int, message: String?) {
                    callback.onUploadFailed(
                        ErrorResponse(
                            code,
                            message
                                ?: context.resources.getString(R.string.gsdk_mediaupload_upload_vcloud_error)
                        ), params["extra"]
                    )
                    UploadErrorReporter.reportUploadError(code, "upload to vcloud failed")
                }

            })
    }

    /**
     * Looks up an image by uuid; a blank uuid fails with code 7 without any request, and the extra
     * argument is returned in every callback.
     */
    override fun fetchGameImage(
        context: Activity,
        uuid: String,
        extra: String?,
        callback: DownloadImgCallback
    ) {
        if (uuid.isBlank()) {
            callback.onDownloadFailed(
                ErrorResponse(
                    7,
                    context.resources.getString(R.string.gsdk_mediaupload_download_uuid_empty)
                ), extra
            )
            return
        }
        // A new Request proxy is created for each call from the shared Retrofit instance.
        retrofit.create(Request::class.java).queryImageUrl(uuid)
            .enqueue(object : ResponseCallback<Response<DownLoadImageResult>> {
                override fun onResponse(
                    call: Call<Response<DownLoadImageResult>>?,
                    response: HttpResponse<Response<DownLoadImageResult>>?
                ) {
                    if (response != null && response.isSuccessful) {
                        if (response.body().code == SUCCESS) {
                            // A success reply with no data still reports success, with a
                            // DownLoadImageResult built from null, so the callback never gets a
                            // null result.
                            callback.onDownloadSuccess(response.body().data ?: DownLoadImageResult(null), extra)
                        } else {
                            callback.onDownloadFailed(
                                ErrorResponse(
                                    6,
                                    response.body().message
                                ), extra
                            )
                        }
                    } else {
                        callback.onDownloadFailed(
                            ErrorResponse(
                                6,
                                context.resources.getString(R.string.gsdk_mediaupload_download_image_error)
                            ), extra
                        )
                    }
                }

                // Transport failures use code 1, as in the upload chain, while server or HTTP
                // failures use code 6.
                override fun onFailure(
                    call: Call<Response<DownLoadImageResult>>?,
                    throwable: Throwable?
                ) {
                    callback.onDownloadFailed(
                        ErrorResponse(
                            1,
                            context.resources.getString(R.string.gsdk_mediaupload_download_image_error)
                        ), extra
                    )
                }

            })
    }

    /**
     * Last step of the upload: sends the stored image location and token for review and turns the
     * reply into the final success or failure.
     */
    private fun requestReview(
        activity: Activity,
        callback: UploadImgCallback,
        params: MutableMap<String, String>,
        imageInfo: ImageInfo
    ) {
        // The secure headers are read while holding this service's monitor, so concurrent reviews
        // on one instance take turns reading them.
        val secureHeader = synchronized(this) {
            (ServiceManager.get().getService(ISecureService::class.java) as ISecureService).secureHeaders
        }

        // The unique id is sent only in the BOE environment; online requests pass null.
        val uniqueId = if (BOE){
            GameSdkConfig.getUniqueId()
        }else{
            null
        }

        val request = retrofit.create(Request::class.java)
        // The token was checked as non-blank in uploadGameImage, on which the non-null assertion
        // relies; imageUri and fileName both use mStoreUri, or an empty string when it is null.
        request.requestReviewImage(
            uniqueId, secureSwitch = true, ImageInfoReq(
                imageToken = params["image_token"]!!,
                imageInfo = ImageInfoData(
                    success = true,
                    imageUri = imageInfo.mStoreUri ?: "",
                    fileName = imageInfo.mStoreUri ?: ""
                ),
                secureHeader = secureHeader
            )
        )
            .enqueue(object : ResponseCallback<Response<ReviewResult>> {
                override fun onResponse(
                    call: Call<Response<ReviewResult>>?,
                    response: HttpResponse<Response<ReviewResult>>?
                ) {
                    if (response != null && response.isSuccessful) {
                        if (response.body().code == SUCCESS) {
                            // The result carries the server code, message and reviewResult, which
                            // is null when the body has no data.
                            val success = UploadImageResult(
                                response.body().code,
                                response.body().message,
                                response.body().data?.reviewResult
                            )
                            callback.onUploadSuccess(success, params["extra"])
                            // Upload success is recorded in StatusMonitor only after the callback
                            // has been told.
                            StatusMonitor.reportStatus(serviceName = ALL_SERVICE_NAME, status = StatusMonitor.UPLOAD_TASK_SUCCESS)
                        } else {
                            callback.onUploadFailed(
                                ErrorResponse(
                                    5,
                                    response.body().message
                                ), params["extra"]
                            )

                            UploadErrorReporter.reportUploadError(
                                5,
                                response.body().message
                            )
                        }
                    } else {
                        callback.onUploadFailed(
                            ErrorResponse(
                                5,
                                activity.resources.getString(R.string.gsdk_mediaupload_review_error)
                            ), params["extra"]
                        )
                        UploadErrorReporter.reportUploadError(
                            5,
                            "request review failed"
                        )
                    }
                }

                // A transport failure here also uses code 5, but it is not reported to
                // UploadErrorReporter.
                override fun onFailure(
                    call: Call<Response<ReviewResult>>?,
                    throwable: Throwable?
                ) {
                    callback.onUploadFailed(
                        ErrorResponse(
                            5,
                            activity.resources.getString(R.string.gsdk_mediaupload_review_error)
                        ), params["extra"]
                    )
                }
            })
    }
}
