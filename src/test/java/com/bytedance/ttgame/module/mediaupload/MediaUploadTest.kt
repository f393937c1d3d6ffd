/*
 * Drives MediaUploadService end to end under Robolectric against local GameServer instances,
 * checking the success paths, failure codes 1 through 13, and the events written to both monitors.
 * setUp points gsdk.server.url at a default server that knows only TOKEN; a test that needs
 * another setup starts extra servers and sets the property again after setUp. upload and fetch
 * each build a fresh service and PrintingCallback and block until the final callback, while
 * monitor reports may land later, so eventsOf polls for them. The last tests call
 * MediaUploadStarter, UploadErrorReporter and StatusMonitor directly.
 */
package com.bytedance.ttgame.module.mediaupload

import android.Manifest
import android.app.Activity
import com.bytedance.ttgame.module.mediaupload.api.DownLoadImageResult
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.UploadImageResult
import com.bytedance.ttgame.sdk.module.core.internal.GameSdkConfig
import com.bytedance.ttgame.sdk.module.core.internal.monitor.EventMonitor
import com.bytedance.ttgame.sdk.module.core.internal.monitor.MonitorEvent
import com.bytedance.ttgame.sdk.module.core.internal.monitor.MonitorManager
import com.bytedance.ttgame.sdk.module.core.internal.monitor.SdkMonitorManager
import com.bytedance.ttgame.server.GameServer
import media.optional.mediaupload.ALL_SERVICE_NAME
import media.optional.mediaupload.ImageInfo
import media.optional.mediaupload.MONITOR_UPLOAD_ERROR_SERVICE_NAME
import media.optional.mediaupload.MediaUploadStarter
import media.optional.mediaupload.StatusMonitor
import media.optional.mediaupload.UploadErrorReporter
import media.optional.mediaupload.UploadListener
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import timber.log.Timber
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class MediaUploadTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Every server a test starts goes here, so tearDown stops the extra ones too.
     */
    private val servers = mutableListOf<GameServer>()
    private val server = serve(setOf(TOKEN))
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // ImageUploadTask reads the switch once, when it first loads; every test turns it on first,
        // so the debug log does not depend on which test ran first.
        MediaUploadService.debug = true
        // Runs before each test, so it grants the storage permission again and signs player-1 back
        // in after a test that denied the permission or cleared the id.
        activity = UploadExample.hostGame()
        System.setProperty("gsdk.server.url", server.url)
        // Both monitors are singletons shared by all tests; clearing them makes event counts start
        // from zero.
        MonitorManager.events.clear()
        SdkMonitorManager.events.clear()
    }

    @After
    fun tearDown() {
        servers.forEach { it.stop() }
        // Removes the Timber tree that the cloud refusal test plants, so it does not collect later
        // tests' logs.
        Timber.uprootAll()
    }

    /**
     * Port 0 lets the OS pick a free port; a given cloud becomes the upload host that this server
     * hands out.
     */
    private fun serve(imageTokens: Set<String>, cloud: GameServer? = null) =
        GameServer(0, imageTokens, cloud).also { servers += it }

    /**
     * TemporaryFolder.newFile throws when the name already exists, so each test can make only one
     * PNG.
     */
    private fun png(width: Int, height: Int): File =
        folder.newFile("image.png").also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it) }

    /**
     * file_path, image_token and extra are the map entries the service reads; await throws if no
     * final callback comes within 30 seconds.
     */
    private fun upload(path: String, token: String = TOKEN) = PrintingCallback().also {
        MediaUploadService().uploadGameImage(activity, mutableMapOf("file_path" to path, "image_token" to token, "extra" to EXTRA), it)
    }.await()

    private fun fetch(uuid: String) = PrintingCallback().also {
        MediaUploadService().fetchGameImage(activity, uuid, EXTRA, it)
    }.await()

    private fun assertFailed(callback: PrintingCallback, code: Int, message: String) {
        assertEquals(ErrorResponse(code, message), callback.error)
        assertEquals(EXTRA, callback.extra)
    }

    private fun string(id: Int) = activity.getString(id)

    // The service reports to the monitors after it answers the callback, on another thread.
    private fun eventsOf(monitor: EventMonitor, count: Int): List<MonitorEvent> {
        // Polls every 10 ms for up to 10 seconds, then returns whatever has arrived, so a missing
        // event shows up as a failed assertion on the list.
        val deadline = System.currentTimeMillis() + 10_000
        while (monitor.events.size < count && System.currentTimeMillis() < deadline) Thread.sleep(10)
        return monitor.events.toList()
    }

    // Upload a game image
    @Test
    fun uploadsImageWithProgressAndReview() {
        // 64 by 48 gives a ratio of about 1.33, under the server's 1.8, and a small file under its
        // 100 KiB limit.
        val callback = upload(png(64, 48).path)
        assertEquals(UploadImageResult(0, "success", true), callback.result)
        assertEquals(EXTRA, callback.extra)
        assertEquals(100L, callback.progress.last())
        for (monitor in listOf(MonitorManager, SdkMonitorManager)) {
            val event = eventsOf(monitor, 1).single()
            assertEquals(ALL_SERVICE_NAME, event.serviceName)
            // A success writes a single event, under ALL_SERVICE_NAME, with status 0.
            assertEquals("{\"status\":0}", event.category.toString())
        }
    }

    @Test
    fun blankImageTokenFailsWithCode7() {
        assertFailed(upload(png(64, 48).path, " "), 7, string(R.string.gsdk_mediaupload_image_path_or_token_error))
    }

    @Test
    fun noStoragePermissionFailsWithCode13() {
        shadowOf(activity.application).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        assertFailed(upload(png(64, 48).path), 13, string(R.string.gsdk_mediaupload_permission_deny_error))
    }

    @Test
    fun notSignedInFailsWithCode8() {
        GameSdkConfig.setUniqueId(null)
        assertFailed(upload(png(64, 48).path), 8, string(R.string.gsdk_mediaupload_not_login))
    }

    @Test
    fun paramsRefusedByServerFailWithCode3AndAreReported() {
        // "unknown" is not among the server's tokens, so the envelope carries code 1 and the
        // server's message, which reaches the callback under code 3.
        assertFailed(upload(png(64, 48).path, "unknown"), 3, "unknown image token")
        for (monitor in listOf(MonitorManager, SdkMonitorManager)) {
            val events = eventsOf(monitor, 2)
            // The error report comes first, then the overall status event.
            assertEquals(listOf(MONITOR_UPLOAD_ERROR_SERVICE_NAME, ALL_SERVICE_NAME), events.map { it.serviceName })
            assertEquals("{\"extra\":{\"error_code\":3,\"error_msg\":\"unknown image token\"}}", events[0].metric.toString())
        }
    }

    @Test
    fun unreachableServerFailsWithCode1() {
        // With the server stopped, the params request itself fails.
        server.stop()
        assertFailed(upload(png(64, 48).path), 1, string(R.string.gsdk_mediaupload_fetch_upload_params_error))
    }

    @Test
    fun missingFileFailsWithCode9() {
        assertFailed(upload(File(folder.root, "none.png").path), 9, string(R.string.gsdk_mediaupload_image_not_exist))
    }

    @Test
    fun unknownExtensionFailsWithCode10() {
        // A .txt extension is not in IMAGE_FORMATS, so getImageFileExt gives no format.
        assertFailed(upload(folder.newFile("image.txt").path), 10, string(R.string.gsdk_mediaupload_image_format_error))
    }

    @Test
    fun ratioOverServerLimitFailsWithCode11() {
        // 100 / 50 = 2.0, over the server's limit of 1.8.
        assertFailed(upload(png(100, 50).path), 11, string(R.string.gsdk_mediaupload_image_ratio_error))
    }

    @Test
    fun sizeOverServerLimitFailsWithCode2() {
        // The PNG plus 100 * 1024 appended bytes is larger than the server's MAX_IMAGE_SIZE of
        // 102400 bytes.
        val file = png(64, 48).apply { appendBytes(ByteArray(100 * 1024)) }
        assertFailed(upload(file.path), 2, string(R.string.gsdk_mediaupload_image_size_error))
    }

    // Debug on, a cloud failure prints the uploader's event log through Timber.
    @Test
    fun cloudRefusalFailsWithCode4AndLogsUploaderEvents() {
        // A blocking queue, because Timber is called from the uploader's thread and poll below
        // waits for it.
        val logs = LinkedBlockingQueue<String>()
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                logs += message
            }
        })
        // The cloud is stopped at once, so posts to it can't connect; the uploader reports status
        // -1, which ends up at the end of the expected message.
        val cloud = serve(emptySet()).apply { stop() }
        System.setProperty("gsdk.server.url", serve(setOf(TOKEN), cloud).url)
        assertFailed(upload(png(64, 48).path), 4, string(R.string.gsdk_mediaupload_upload_vcloud_error) + "-1")
        // Logged after the callback, on the uploader's thread.
        val log = logs.poll(10, TimeUnit.SECONDS)
        // The log itself is the assertion message, so a failure shows what was logged.
        assertTrue(log, log.startsWith("Fail log: ") && "fail -1" in log)
    }

    @Test
    fun reviewRefusalFailsWithCode5() {
        // The image goes to a cloud store that this server doesn't read.
        System.setProperty("gsdk.server.url", serve(setOf(TOKEN), serve(emptySet())).url)
        // The game server's store never saw the uploaded uri, so the review is refused with
        // "unknown image" and code 5.
        assertFailed(upload(png(64, 48).path), 5, "unknown image")
    }

    // Fetch a game image's URL
    @Test
    fun fetchesUploadedImageUrl() {
        val file = png(64, 48)
        // The review records the store uri under the image token, which is why TOKEN then serves
        // as the uuid to fetch.
        upload(file.path)
        val url = (fetch(TOKEN).result as DownLoadImageResult).url
        // Downloads through the returned URL and compares it byte for byte with the file.
        assertArrayEquals(file.readBytes(), URL(url).readBytes())
    }

    @Test
    fun blankUuidFailsWithCode7() {
        assertFailed(fetch(" "), 7, string(R.string.gsdk_mediaupload_download_uuid_empty))
    }

    @Test
    fun unknownUuidFailsWithCode6() {
        // The server's refusal message is passed on unchanged under code 6.
        assertFailed(fetch("unknown"), 6, "no image under this uuid")
    }

    // A bare upload
    private class Listener : UploadListener {
        val progress = mutableListOf<Long>()
        var info: ImageInfo? = null
        var error: Pair<Int, String?>? = null
        /**
         * Released by onResult or onError, whichever comes first.
         */
        val done = CountDownLatch(1)

        override fun onResult(imageInfo: ImageInfo) {
            info = imageInfo
            done.countDown()
        }

        override fun onProgress(progress: Long) {
            this.progress += progress
        }

        override fun onError(code: Int, message: String?) {
            error = code to message
            done.countDown()
        }
    }

    @Test
    fun startUploadStoresFile() {
        val file = png(64, 48)
        val listener = Listener()
        // Takes params straight from the server, skipping the request; with no cloud, the server
        // registers the cloud token with itself and is the upload host.
        MediaUploadStarter.startUpload(server.uploadParams(TOKEN), file.path, listener)
        assertTrue(listener.done.await(30, TimeUnit.SECONDS))
        assertEquals(100L, listener.progress.last())
        // mStoreUri is the key the server stored the bytes under, served back on its image/ path.
        assertArrayEquals(file.readBytes(), URL(server.url + "image/" + listener.info!!.mStoreUri).readBytes())
    }

    @Test
    fun startUploadWithoutParamsFailsWithCode12() {
        val listener = Listener()
        MediaUploadStarter.startUpload(null, png(64, 48).path, listener)
        assertEquals(12 to string(R.string.gsdk_mediaupload_uploader_error), listener.error)
        // Read without waiting, so the error report is expected to be written before startUpload
        // returns.
        assertEquals(MONITOR_UPLOAD_ERROR_SERVICE_NAME, MonitorManager.events[0].serviceName)
    }

    // Status reports
    @Test
    fun failureReportReachesBothMonitors() {
        // A null message leaves error_msg out of the metric, unlike the server refusal above,
        // which carries one.
        UploadErrorReporter.reportUploadError(4, null)
        for (monitor in listOf(MonitorManager, SdkMonitorManager)) {
            assertEquals(listOf(MONITOR_UPLOAD_ERROR_SERVICE_NAME, ALL_SERVICE_NAME), monitor.events.map { it.serviceName })
            for (event in monitor.events) {
                // Status 1 marks failure in both the error event and the overall event.
                assertEquals("{\"status\":1}", event.category.toString())
                assertEquals("{\"extra\":{\"error_code\":4}}", event.metric.toString())
                assertEquals(null, event.extraLog)
            }
        }
    }

    @Test
    fun successReportHasEmptyExtra() {
        // A success writes one event, with status 0 and no extra fields.
        StatusMonitor.reportStatus("service", StatusMonitor.UPLOAD_TASK_SUCCESS)
        for (monitor in listOf(MonitorManager, SdkMonitorManager)) {
            val event = monitor.events.single()
            assertEquals("{\"status\":0}", event.category.toString())
            assertEquals("{\"extra\":{}}", event.metric.toString())
        }
    }

    private companion object {
        /**
         * Known to the default server; after a review it is also the uuid an image is fetched by.
         */
        const val TOKEN = "avatar-1"
        const val EXTRA = "slot-2"
    }
}
