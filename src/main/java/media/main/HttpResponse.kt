package media.main

/**
 * An HTTP answer: its status code and the body converted from it.
 */
class HttpResponse<T>(
    private val code: Int,
    private val body: T?
) {
    val isSuccessful: Boolean
        get() = code in 200..299

    fun code(): Int = code

    @Suppress("UNCHECKED_CAST")
    fun body(): T = body as T
}
