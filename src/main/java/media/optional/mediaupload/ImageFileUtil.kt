package media.optional.mediaupload

import android.graphics.BitmapFactory
import java.io.File

object ImageFileUtil {
    private val IMAGE_FORMATS = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp")

    fun isFileExist(path: String): Boolean = File(path).isFile

    /**
     * The lower-case extension when it names an image format, else "".
     */
    fun getImageFileExt(path: String): String =
        File(path).extension.lowercase().takeIf { it in IMAGE_FORMATS } ?: ""

    /**
     * Long side over short side, read from the image's bounds without decoding its pixels; a file
     * whose bounds can't be read gives infinity.
     */
    fun getImageRatio(path: String): Double {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        val shortSide = minOf(options.outWidth, options.outHeight)
        if (shortSide <= 0) return Double.POSITIVE_INFINITY
        return maxOf(options.outWidth, options.outHeight).toDouble() / shortSide
    }

    // In bytes.
    fun getFileSize(file: File): Long = file.length()
}
