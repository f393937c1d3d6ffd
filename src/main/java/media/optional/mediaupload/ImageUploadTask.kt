/*
 * Uploads one local image and forwards the uploader's notifications to an optional listener. start
 * builds the uploader from the fetched settings, with each missing numeric setting falling back to
 * a default, and the builder also starts it. Notification 1 reports progress. Notification 3
 * closes the uploader and delivers a copied ImageInfo, and notification 4 closes it and reports
 * error code 4. If building throws, error code 12 is reported instead, and both error paths also
 * send a report to UploadErrorReporter.
 */
package media.optional.mediaupload

import com.bytedance.ttgame.module.mediaupload.MediaUploadService
import com.bytedance.ttgame.module.mediaupload.R
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import com.ss.ttuploader.TTImageXInfo
import com.ss.ttuploader.TTImageXUploader
import com.ss.ttuploader.TTImageXUploaderListener
import com.ss.ttuploader.UploadEventManager
import timber.log.Timber

internal class ImageUploadTask(
    private val param: FetchUploadParamResult?,
    private val path: String,
    val callback: UploadListener?
) {
    private val listener = object : TTImageXUploaderListener {
        override fun onNotify(what: Int, parameter: Long, obj: TTImageXInfo?) {
            when (what) {
                // progress
                1 -> {
                    callback?.onProgress(parameter)
                }
                // upload finished
                3 -> {
                    curUploader?.close()
                    // A finish notification without an info object still closes the uploader but
                    // produces no callback.
                    if (obj != null) {
                        callback?.onResult(
                            ImageInfo().apply {
                                mFileIndex = obj.mFileIndex
                                mProgress = obj.mProgress
                                mErrcode = obj.mErrcode
                                mStoreUri = obj.mStoreUri
                                mMediaInfo = obj.mMediaInfo
                            }
                        )
                    }
                }
                // upload error
                4 -> {
                    curUploader?.close()
                    callback?.onError(
                        4,
                        "${SdkCoreData.getInstance().appContext.resources.getString(R.string.gsdk_mediaupload_upload_vcloud_error)}${obj?.mErrcode}"
                    )
                    UploadErrorReporter.reportUploadError(4, "上传视频云错误:${obj?.mErrcode}")
                    // In debug mode, the events held by UploadEventManager are fetched and logged
                    // along with the failure.
                    if (isDebugEnabled) {
                        val events = UploadEventManager.instance.popAllEvents()
                        Timber.e("Fail log: $events")
                    }
                }
            }
        }
    }
    var curUploader: TTImageXUploader? = null

    fun start() {
        try {
            // createUploader already calls start, so the upload is running by the time this field
            // is assigned.
            this.curUploader = createUploader(this.param, this.path, this.listener)
        } catch (exp: Exception) {
            callback?.onError(
                12,
                SdkCoreData.getInstance().appContext.resources.getString(R.string.gsdk_mediaupload_uploader_error)
            )
            UploadErrorReporter.reportUploadError(12, "init image uploader failed")
        }
    }

    private fun createUploader(
        param: FetchUploadParamResult?,
        imagePath: String,
        listener: TTImageXUploaderListener
    ): TTImageXUploader {
        return TTImageXUploader().apply {
            setUploadToken(param?.vCloudToken)
            setEnableHttps(1)
            setFilePath(1, arrayOf(imagePath))
            setImageUploadDomain(param?.host)
            setListener(listener)
            // Each numeric setting uses the fetched value or its default. For example, a null
            // param gives max fail times 30, slice retry 2, file retry 1, sockets 1 and slice
            // timeout 40.
            setMaxFailTime(param?.maxFailTimes ?: DEFAULT_MAX_FAIL_TIMES)
            setSliceReTryCount(param?.sliceRetryCount ?: DEFAULT_SLICE_RETRY_COUNT)
            setFileRetryCount(param?.fileRetryCount ?: DEFAULT_FILE_RETRY_COUNT)
            setSocketNum(param?.socketNum ?: DEFAULT_SOCKET_NUM)
            setSliceTimeout(param?.sliceTimeout ?: DEFAULT_SLICE_TIMEOUT)
            // Data is read through a FileMediaDataReader on the same path that was passed to
            // setFilePath.
            setMediaDataReader(FileMediaDataReader(imagePath), 1)
            start()
        }
    }

    companion object {
        // 默认上传配置
        private const val DEFAULT_SOCKET_NUM = 1
        private const val DEFAULT_FILE_RETRY_COUNT = 1
        private const val DEFAULT_SLICE_RETRY_COUNT = 2
        private const val DEFAULT_MAX_FAIL_TIMES = 30
        private const val DEFAULT_SLICE_TIMEOUT = 40  // 默认分片上传超时时间

        /**
         * Captured once, when the companion object is first initialized.
         */
        val isDebugEnabled = MediaUploadService.debug
    }
}
