/*
 * Reports one upload failure through StatusMonitor twice: first under the error-only service name,
 * then under the all-status service name, both marked as failed.
 */
package media.optional.mediaupload

const val MONITOR_UPLOAD_ERROR_SERVICE_NAME = "gsdk_mediaupload_status_error"
const val ALL_SERVICE_NAME = "gsdk_mediaupload_status_all"
object UploadErrorReporter {
    fun reportUploadError(errorCode: Int, errorMsg: String?) {
        StatusMonitor.reportStatus(MONITOR_UPLOAD_ERROR_SERVICE_NAME, StatusMonitor.UPLOAD_TASK_FAILED, errorCode, errorMsg)
        StatusMonitor.reportStatus(ALL_SERVICE_NAME, StatusMonitor.UPLOAD_TASK_FAILED, errorCode, errorMsg)
    }
}
