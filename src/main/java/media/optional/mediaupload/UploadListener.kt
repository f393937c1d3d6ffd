/*
 * Receives an upload's progress, its final image info, or an error.
 */
package media.optional.mediaupload

interface UploadListener {
    fun onResult(imageInfo: ImageInfo)
    fun onProgress(progress: Long)
    fun onError(code: Int, message: String?)
}
