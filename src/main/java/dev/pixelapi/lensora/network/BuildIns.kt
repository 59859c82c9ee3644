package dev.pixelapi.lensora.network

object BuildIns {
    val BASE_URL: String get() = System.getProperty("lensora.baseUrl", "https://api.photo-service.example")
    val DIRECT_ORIGIN: String get() = System.getProperty("lensora.directOrigin", "https://upload.photo-service.example:9443")

    /** No built-in key; the user imports their own. */
    const val DEMO_API_KEY = ""

    /**
     * Kept as a const, so it is inlined into callers at compile time.
     */
    const val FREE_TASKS_LIMIT = 1

    /**
     * Runtime-set and volatile so other threads see the value once written; 0 and "?" mean not yet
     * set.
     */
    @Volatile
    var APP_VERSION_CODE: Int = 0

    @Volatile
    var APP_VERSION_NAME: String = "?"

    /** Upload size limit for the Cloudflare-proxied origin, in bytes (95 MiB). */
    const val CLOUDFLARE_UPLOAD_LIMIT_BYTES: Long = 95L * 1024 * 1024
}
