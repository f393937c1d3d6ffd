// Stand-in for the cloud image store's uploader SDK (not served by any registry): on its own
// thread it reads the file through the data reader and posts it to <host>/upload with its token,
// then notifies 1 (progress in percent), 3 (done, with mStoreUri) or 4 (failure, with mErrcode:
// the HTTP status, or -1 when the host can't be reached). It sends each file in one request, so
// the slice and socket settings are taken and not used.
package com.ss.ttuploader

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

interface TTMediaDataReader {
    // Reads up to size bytes at offset into data; returns the count, or -1 at the end.
    fun read(offset: Long, data: ByteArray, size: Int): Int
}

interface TTImageXUploaderListener {
    fun onNotify(what: Int, parameter: Long, obj: TTImageXInfo?)
}

class TTImageXInfo {
    var mFileIndex = 0
    var mProgress = 0L
    var mErrcode = 0L
    var mStoreUri: String? = null
    var mMediaInfo: String? = null
}

class UploadEventManager {
    private val events = mutableListOf<String>()

    @Synchronized
    fun add(event: String) {
        events += event
    }

    @Synchronized
    fun popAllEvents(): List<String> = events.toList().also { events.clear() }

    companion object {
        val instance = UploadEventManager()
    }
}

class TTImageXUploader {
    private var token: String? = null
    private var https = 0
    private var host: String? = null
    private var listener: TTImageXUploaderListener? = null
    private var fileRetryCount = 0
    private var sliceTimeout = 40
    private var reader: TTMediaDataReader? = null

    @Volatile
    private var closed = false

    fun setUploadToken(token: String?) {
        this.token = token
    }

    fun setEnableHttps(enable: Int) {
        https = enable
    }

    fun setFilePath(count: Int, paths: Array<String>) = Unit

    // A host that names its scheme keeps it; else https is used when enabled.
    fun setImageUploadDomain(host: String?) {
        this.host = host
    }

    fun setListener(listener: TTImageXUploaderListener) {
        this.listener = listener
    }

    fun setMaxFailTime(times: Int) = Unit

    fun setSliceReTryCount(count: Int) = Unit

    fun setFileRetryCount(count: Int) {
        fileRetryCount = count
    }

    fun setSocketNum(num: Int) = Unit

    fun setSliceTimeout(seconds: Int) {
        sliceTimeout = seconds
    }

    fun setMediaDataReader(reader: TTMediaDataReader, count: Int) {
        this.reader = reader
    }

    fun start() {
        val token = checkNotNull(token) { "no upload token" }
        val host = checkNotNull(host) { "no upload host" }
        val reader = checkNotNull(reader) { "no data reader" }
        val url = (if ("://" in host) host else (if (https == 1) "https://" else "http://") + host).trimEnd('/') + "/upload"
        thread {
            var attempt = 0
            while (!closed) {
                try {
                    val uri = send(url, token, read(reader))
                    event("done $uri")
                    notify(3, 100, TTImageXInfo().apply { mProgress = 100; mStoreUri = uri })
                    return@thread
                } catch (e: IOException) {
                    val status = (e as? RefusedException)?.status ?: -1
                    event("fail $status ${e.message}")
                    // A refusal is final; a host that can't be reached is tried again.
                    if (status != -1 || attempt++ >= fileRetryCount) {
                        notify(4, 0, TTImageXInfo().apply { mErrcode = status.toLong() })
                        return@thread
                    }
                }
            }
        }
    }

    fun close() {
        closed = true
    }

    private fun read(reader: TTMediaDataReader): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(CHUNK)
        while (true) {
            val count = reader.read(out.size().toLong(), buffer, CHUNK)
            if (count <= 0) return out.toByteArray()
            out.write(buffer, 0, count)
        }
    }

    private fun send(url: String, token: String, data: ByteArray): String {
        event("post ${data.size} bytes to $url")
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.readTimeout = sliceTimeout * 1000
        connection.setRequestProperty("X-Upload-Token", token)
        connection.setFixedLengthStreamingMode(data.size)
        connection.outputStream.use { out ->
            for (offset in data.indices step CHUNK) {
                val count = minOf(CHUNK, data.size - offset)
                out.write(data, offset, count)
                notify(1, (offset + count) * 100L / data.size, null)
            }
        }
        val status = connection.responseCode
        if (status != HttpURLConnection.HTTP_OK) throw RefusedException(status)
        return connection.inputStream.use { it.reader().readText() }
    }

    private fun event(event: String) = UploadEventManager.instance.add(event)

    private fun notify(what: Int, parameter: Long, info: TTImageXInfo?) {
        if (!closed) listener?.onNotify(what, parameter, info)
    }

    private class RefusedException(val status: Int) : IOException("refused with HTTP $status")

    private companion object {
        const val CHUNK = 16 * 1024
    }
}
