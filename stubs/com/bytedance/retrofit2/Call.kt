// Stand-in for the SDK network library's call type (not served by any registry): the network
// stand-in in IRetrofitService.kt makes it from a Square Retrofit call.
package com.bytedance.retrofit2

import media.main.ResponseCallback

interface Call<T> {
    fun enqueue(callback: ResponseCallback<T>)
}
