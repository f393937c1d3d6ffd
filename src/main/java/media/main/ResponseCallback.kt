/*
 * Gets an enqueued Call's outcome: an HTTP response, or the throwable on failure.
 */
package media.main

import com.bytedance.retrofit2.Call

interface ResponseCallback<T> {
    fun onResponse(call: Call<T>?, response: HttpResponse<T>?)

    fun onFailure(call: Call<T>?, throwable: Throwable?)
}
