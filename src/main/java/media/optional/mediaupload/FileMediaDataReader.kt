package media.optional.mediaupload

import com.ss.ttuploader.TTMediaDataReader
import java.io.RandomAccessFile

/**
 * Hands the image file's bytes to the uploader.
 */
class FileMediaDataReader(private val path: String) : TTMediaDataReader {
    override fun read(offset: Long, data: ByteArray, size: Int): Int =
        RandomAccessFile(path, "r").use {
            it.seek(offset)
            it.read(data, 0, size)
        }
}
