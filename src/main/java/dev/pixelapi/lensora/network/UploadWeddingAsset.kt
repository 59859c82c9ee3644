/*
 * Uploads one local photo, given by URI, as a multipart form to a wedding project's assets
 * endpoint and returns the created asset parsed from the JSON reply. The file part is a custom
 * request body that reads from the content resolver only when OkHttp writes it, so the URI must
 * still be readable at send time. Filename and size come from PixelApi.uriMetadata, and error
 * building and JSON parsing are handed to PixelApi helpers.
 */
package dev.pixelapi.lensora.network

import android.content.Context
import android.net.Uri

import java.io.IOException

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

import okio.Buffer
import okio.BufferedSink
import okio.source

import org.json.JSONObject

/** Body of [PixelApi.uploadWeddingAsset]. */
@Throws(Exception::class)
internal fun uploadWeddingAssetRequest(
    ctx: Context,
    uri: Uri,
    clientAssetId: String,
    sortOrder: Int,
    role: String,
    projectId: String,
    apiKey: String,
    onProgress: ((sent: Long, total: Long) -> Unit)?,
): PixelApi.WeddingAsset {
    val (filename, total) = PixelApi.uriMetadata(ctx, uri)
    // Falls back to JPEG when the resolver reports no type for the URI.
    val mime = ctx.contentResolver.getType(uri) ?: "image/jpeg"
    val body = object : RequestBody() {
        override fun contentType() = mime.toMediaTypeOrNull()
        override fun contentLength() = total
        override fun writeTo(sink: BufferedSink) {
            // The stream is opened inside writeTo, so each write of this body reads the file again
            // from the start.
            val input = ctx.contentResolver.openInputStream(uri)
                ?: throw IOException("The selected photo is no longer available.")
            input.use { raw ->
                raw.source().use { source ->
                    val buffer = Buffer()
                    var sent = 0L
                    while (true) {
                        // Reads at most 256 KiB per pass, and a negative count marks the end of
                        // input.
                        val n = source.read(buffer, 256 * 1024L)
                        if (n < 0) break
                        sink.write(buffer, n)
                        sent += n
                        // Progress is cumulative: a 600 KiB file reports 256, 512, then 600 KiB
                        // sent.
                        onProgress?.invoke(sent, total)
                    }
                }
            }
        }
    }
    val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("client_asset_id", clientAssetId)
        .addFormDataPart("sort_order", sortOrder.toString())
        .addFormDataPart("role", role)
        .addFormDataPart("file", filename, body)
        .build()
    val req = Request.Builder()
        .url("${BuildIns.BASE_URL}/v1/wedding-projects/$projectId/assets")
        .header("Authorization", authorizationHeaderValue(apiKey))
        .post(multipart).build()
    PixelApi.client.newCall(req).execute().use { r ->
        val raw = r.body?.string().orEmpty()
        // A non-2xx reply becomes an exception built from the status code and the raw body.
        if (!r.isSuccessful) throw PixelApi.weddingError(r.code, raw)
        return PixelApi.weddingAssetFromJson(JSONObject(raw))
    }
}
