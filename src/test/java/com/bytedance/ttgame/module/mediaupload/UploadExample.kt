/*
 * Runs one real upload and then a fetch against whatever server gsdk.server.url names, taking the
 * file, token and extra from system properties. Its companion's hostGame sets up a Robolectric
 * Activity and the SDK singletons that the service reads, and MediaUploadTest calls it before
 * every test. PrintingCallback serves both callback interfaces, records what arrives and lets the
 * test thread block until the final callback.
 */
package com.bytedance.ttgame.module.mediaupload

import android.Manifest
import android.app.Activity
import com.bytedance.ttgame.framework.module.network.IRetrofitService
import com.bytedance.ttgame.framework.module.network.RetrofitService
import com.bytedance.ttgame.framework.module.spi.ServiceManager
import com.bytedance.ttgame.module.mediaupload.api.DownLoadImageResult
import com.bytedance.ttgame.module.mediaupload.api.DownloadImgCallback
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.UploadImageResult
import com.bytedance.ttgame.module.mediaupload.api.UploadImgCallback
import com.bytedance.ttgame.module.secure.api.ISecureService
import com.bytedance.ttgame.module.secure.api.SecureService
import com.bytedance.ttgame.sdk.module.core.internal.GameSdkConfig
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The start: a game app's part, under Robolectric as the Android host. Surefire runs it only when
 * asked: mvn test -Dtest=UploadExample -Dimage.path=... -Dimage.token=... -Dextra=...
 */
@RunWith(RobolectricTestRunner::class)
class UploadExample {
    @Test
    fun uploadThenFetch() {
        val activity = hostGame()
        val token = System.getProperty("image.token", "")
        val extra = System.getProperty("extra")
        val map = mutableMapOf("file_path" to System.getProperty("image.path", ""), "image_token" to token)
        // Without -Dextra the map has no extra entry, and the same null is passed to
        // fetchGameImage.
        extra?.let { map["extra"] = it }
        PrintingCallback().also { MediaUploadService().uploadGameImage(activity, map, it) }.await()
        // The image token is reused as the uuid, because a review records the image under its
        // image token.
        PrintingCallback().also { MediaUploadService().fetchGameImage(activity, token, extra, it) }.await()
    }

    companion object {
        fun hostGame(): Activity {
            // setup() takes the activity through create, start and resume before it is used as the
            // service's context.
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            // The upload fails with code 13 without this permission; a test can deny it again
            // afterwards.
            shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
            SdkCoreData.getInstance().appContext = activity.application
            GameSdkConfig.setUniqueId("player-1")
            // Registering again replaces the previous entry for the same interface, so calling
            // hostGame before every test is harmless.
            ServiceManager.get().registerService(IRetrofitService::class.java, RetrofitService())
            ServiceManager.get().registerService(ISecureService::class.java, SecureService())
            return activity
        }
    }
}

/**
 * Prints each callback and keeps what it was given; await() waits for the final one.
 */
class PrintingCallback : UploadImgCallback, DownloadImgCallback {
    val progress = mutableListOf<Long>()
    /**
     * Any? because the same class takes both upload and download results.
     */
    var result: Any? = null
    var error: ErrorResponse? = null
    var extra: String? = null
    /**
     * Counts down once, so await is released by the first final callback; a later one only
     * overwrites the fields.
     */
    private val done = CountDownLatch(1)

    override fun onUploading(progress: Long, extra: String?) {
        println("onUploading $progress% extra=$extra")
        this.progress += progress
    }

    override fun onUploadSuccess(result: UploadImageResult, extra: String?) = finish("onUploadSuccess", result, null, extra)

    override fun onUploadFailed(error: ErrorResponse, extra: String?) = finish("onUploadFailed", null, error, extra)

    override fun onDownloadSuccess(result: DownLoadImageResult, extra: String?) = finish("onDownloadSuccess", result, null, extra)

    override fun onDownloadFailed(error: ErrorResponse, extra: String?) = finish("onDownloadFailed", null, error, extra)

    /**
     * Exactly one of result and error is non-null for a given final callback; the other is
     * cleared.
     */
    private fun finish(name: String, result: Any?, error: ErrorResponse?, extra: String?) {
        println("$name ${result ?: error} extra=$extra")
        this.result = result
        this.error = error
        this.extra = extra
        done.countDown()
    }

    /**
     * Waits at most 30 seconds, then throws IllegalStateException; apply returns this callback so
     * its fields can be read in the same expression.
     */
    fun await() = apply { check(done.await(30, TimeUnit.SECONDS)) { "no final callback" } }
}
