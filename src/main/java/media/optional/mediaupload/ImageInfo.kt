/*
 * Holds mutable upload state for one image; file index defaults to -1.
 */
package media.optional.mediaupload

data class ImageInfo(
    var mStoreUri: String? = null,
    var mFileIndex: Int = -1,
    var mProgress: Long = 0,
    var mErrcode: Long = 0,
    var mMediaInfo: String? = null,
)
