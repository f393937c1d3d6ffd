/*
 * Builds a status event for a named service and sends the same category and metric objects to two
 * monitor managers. The category object maps the status key to the numeric status, and the metric
 * wraps error details under an extra key.
 */
package media.optional.mediaupload

import com.bytedance.ttgame.sdk.module.core.internal.monitor.MonitorManager
import com.bytedance.ttgame.sdk.module.core.internal.monitor.SdkMonitorManager
import org.json.JSONObject

object StatusMonitor {
    private const val MONITOR_CATEGORY_NAME = "status"


    private const val EXTRA_KEY = "extra"

    private const val ERROR_CODE_KEY = "error_code"

    private const val ERROR_MSG_KEY = "error_msg"


    const val UPLOAD_TASK_SUCCESS = 0
    const val UPLOAD_TASK_FAILED = 1


    /**
     * Any status other than UPLOAD_TASK_FAILED sends an empty extra object, so errorCode and
     * errorMsg are ignored.
     */
    fun reportStatus(serviceName: String, status: Int, errorCode: Int? = null, errorMsg: String? = null) {
        val category = JSONObject().put(MONITOR_CATEGORY_NAME, status)

        // Error details are only attached for failed tasks
        val extraJson = JSONObject()
        if (status == UPLOAD_TASK_FAILED) {
            // With org.json, putting a null value drops that key instead of storing null.
            extraJson.put(ERROR_CODE_KEY, errorCode)
            extraJson.put(ERROR_MSG_KEY, errorMsg)
        }

        val metric = JSONObject().put(EXTRA_KEY, extraJson)

        // Both calls get the same JSONObject instances, with null as the third argument.
        MonitorManager.monitorEvent(
            serviceName,
            category,
            null,
            metric
        )
        SdkMonitorManager.monitorEvent(
            serviceName,
            category,
            null,
            metric
        )
    }

}
