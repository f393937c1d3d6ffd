// Stand-in for the game's server and its cloud image store (neither can be had here): serves the
// paths that Request declares, in the Response envelope, on 127.0.0.1. It hands out upload params
// for the image tokens it was started with, takes uploads only with a cloud token it issued,
// passes a review of an image it holds and records it under its image token, and answers that
// image's URL. Run: mvn exec:java -Dexec.args="PORT IMAGE_TOKEN..."
package com.bytedance.ttgame.server

import com.bytedance.ttgame.module.mediaupload.api.DownLoadImageResult
import com.bytedance.ttgame.module.mediaupload.api.Response
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import media.optional.mediaupload.FetchUploadParamResult
import media.optional.mediaupload.ImageInfoReq
import media.optional.mediaupload.ReviewResult
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * cloud, when given, is the image store that this server issues upload tokens for and hands out as
 * the upload host, in place of its own.
 */
class GameServer(
    port: Int,
    private val imageTokens: Set<String>,
    private val cloud: GameServer? = null
) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val gson = Gson()
    private val cloudTokens = ConcurrentHashMap.newKeySet<String>()
    private val images = ConcurrentHashMap<String, ByteArray>()
    private val reviewed = ConcurrentHashMap<String, String>()

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/"

    init {
        handle("/gsdk/media/upload_params") { exchange ->
            val imageToken = query(exchange)["image_token"]
            if (imageToken in imageTokens) ok(uploadParams(imageToken!!)) else refused("unknown image token")
        }
        handle("/upload") { exchange ->
            if (exchange.requestHeaders.getFirst("X-Upload-Token") !in cloudTokens) {
                exchange.sendResponseHeaders(403, -1)
                return@handle null
            }
            val storeUri = "image-${UUID.randomUUID()}"
            images[storeUri] = exchange.requestBody.readBytes()
            storeUri.toByteArray()
        }
        handle("/gsdk/media/review") { exchange ->
            val req = gson.fromJson(exchange.requestBody.reader(), ImageInfoReq::class.java)
            when {
                req.imageToken !in imageTokens -> refused("unknown image token")
                !images.containsKey(req.imageInfo.imageUri) -> refused("unknown image")
                else -> {
                    reviewed[req.imageToken] = req.imageInfo.imageUri
                    ok(ReviewResult(true))
                }
            }
        }
        handle("/gsdk/media/image_url") { exchange ->
            val storeUri = query(exchange)["uuid"]?.let { reviewed[it] }
            if (storeUri == null) refused("no image under this uuid") else ok(DownLoadImageResult("${url}image/$storeUri"))
        }
        handle("/image/") { exchange ->
            images[exchange.requestURI.path.substringAfterLast('/')] ?: run { exchange.sendResponseHeaders(404, -1); null }
        }
        server.start()
    }

    fun uploadParams(imageToken: String): FetchUploadParamResult {
        val store = cloud ?: this
        val cloudToken = UUID.randomUUID().toString()
        store.cloudTokens += cloudToken
        return FetchUploadParamResult(cloudToken, store.url, 1, 2, 40, 1, 30, MAX_IMAGE_SIZE, IMAGE_RATIO)
    }

    fun stop() = server.stop(0)

    private companion object {
        // The limits handed out with the upload params: bytes, and long side over short side.
        const val MAX_IMAGE_SIZE = 100 * 1024
        const val IMAGE_RATIO = "1.8"
    }

    private fun ok(data: Any) = gson.toJson(Response(0, "success", data)).toByteArray()

    private fun refused(message: String) = gson.toJson(Response(1, message, null)).toByteArray()

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    // The handler answers a body sent with status 200, or null once it has sent its own status.
    private fun handle(path: String, handler: (HttpExchange) -> ByteArray?) {
        server.createContext(path) { exchange ->
            exchange.use {
                val body = handler(it) ?: return@use
                it.sendResponseHeaders(200, body.size.toLong())
                it.responseBody.write(body)
            }
        }
    }
}

fun main(args: Array<String>) {
    val server = GameServer(args.firstOrNull()?.toInt() ?: 8080, args.drop(1).toSet())
    println("Game server stand-in at ${server.url}")
}
