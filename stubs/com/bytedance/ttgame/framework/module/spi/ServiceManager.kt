// Stand-in for the SDK's service registry (not served by any registry): the host registers the
// services that modules look up.
package com.bytedance.ttgame.framework.module.spi

import java.util.concurrent.ConcurrentHashMap

class ServiceManager private constructor() {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> registerService(clazz: Class<T>, service: T) {
        services[clazz] = service
    }

    fun <T> getService(clazz: Class<T>): T? = clazz.cast(services[clazz])

    companion object {
        private val INSTANCE = ServiceManager()

        @JvmStatic
        fun get(): ServiceManager = INSTANCE
    }
}
