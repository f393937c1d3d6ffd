// Stand-in for the SDK core (not served by any registry): the host sets the context, debug and
// environment, and signs the player in; -Dgsdk.server.url points the module at a server.
package com.bytedance.ttgame.sdk.module.core.internal

import android.content.Context

object ChannelConstants {
    val GSDK_SERVER_URL: String
        get() = System.getProperty("gsdk.server.url", "http://127.0.0.1:8080/")
}

class GameSdkConfig {
    var mIsBoe = false

    companion object {
        private var uniqueId: String? = null

        // Null until the host signs a player in.
        @JvmStatic
        fun getUniqueId(): String? = uniqueId

        @JvmStatic
        fun setUniqueId(id: String?) {
            uniqueId = id
        }
    }
}

class SdkCoreData private constructor() {
    lateinit var appContext: Context
    var isDebug = false
    val config = GameSdkConfig()

    companion object {
        private val INSTANCE = SdkCoreData()

        @JvmStatic
        fun getInstance(): SdkCoreData = INSTANCE
    }
}
