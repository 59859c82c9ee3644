package dev.pixelapi.lensora.network

import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/**
 * Download a generation's output_url.
 *
 * The URL is fetched as given, with no Authorization header. Inline base64
 * `data:` URLs are decoded locally instead of fetched.
 */
internal suspend fun fetchOutputRequest(url: String): ByteArray = withContext(Dispatchers.IO) {
    // Inline base64 data URL: decode the payload locally.
    if (url.startsWith("data:")) {
        // Everything after the first ','.
        val payload = url.substringAfter(',', "")
        // A data URL with no comma, or with nothing after it, is rejected.
        if (payload.isEmpty()) throw RuntimeException("Couldn't load your result. Please try again.")
        return@withContext try {
            Base64.decode(payload, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            // Base64.decode throws IllegalArgumentException on invalid input, and this maps it to
            // the user message.
            throw RuntimeException("Couldn't load your result. Please try again.")
        }
    }

    // Normalize to an absolute URL: a relative path is resolved against the API host.
    val target = when {
        url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true) ->
            url
        // For example, "/out/a.png" becomes the host plus "/out/a.png", while "out/a.png" gets a
        // slash inserted.
        url.startsWith("/") -> BuildIns.BASE_URL + url
        else -> "${BuildIns.BASE_URL}/" + url
    }
    // A URL that still cannot be parsed fails before any request is made.
    val http = target.toHttpUrlOrNull()
        ?: throw RuntimeException("Couldn't download your result. Please try again.")

    val req = Request.Builder().url(http).get().build()
    val resp = PixelApi.client.newCall(req).execute()
    // The message carries only the HTTP status code.
    if (!resp.isSuccessful) { resp.close(); throw RuntimeException("download ${resp.code}") }
    resp.body?.bytes() ?: throw RuntimeException("no body")
}
