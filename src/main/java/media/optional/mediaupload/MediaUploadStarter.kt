package media.optional.mediaupload

/**
 * 图片上传启动器。
 *
 * @param param 上传参数，包括 token、超时、重试等；为 null 时使用默认参数
 * @param path  本地图片路径
 * @param listener  调用方回调
 */
object MediaUploadStarter {
    /**
     * JvmStatic lets Java call MediaUploadStarter.startUpload without going through INSTANCE.
     */
    @JvmStatic
    fun startUpload(param: FetchUploadParamResult?, path: String, listener: UploadListener) {
        ImageUploadTask(param, path, listener).start()
    }
}
