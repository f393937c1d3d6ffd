// Stand-in for the SDK's two monitors (not served by any registry): each keeps and logs the
// events it is given.
package com.bytedance.ttgame.sdk.module.core.internal.monitor

import android.util.Log
import org.json.JSONObject

data class MonitorEvent(
    val serviceName: String,
    val category: JSONObject?,
    val extraLog: JSONObject?,
    val metric: JSONObject?
)

open class EventMonitor(private val tag: String) {
    val events: MutableList<MonitorEvent> = java.util.Collections.synchronizedList(mutableListOf())

    fun monitorEvent(serviceName: String, category: JSONObject?, extraLog: JSONObject?, metric: JSONObject?) {
        events += MonitorEvent(serviceName, category, extraLog, metric)
        Log.i(tag, "$serviceName category=$category extraLog=$extraLog metric=$metric")
    }
}

object MonitorManager : EventMonitor("MonitorManager")

object SdkMonitorManager : EventMonitor("SdkMonitorManager")
