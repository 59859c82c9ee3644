/*
 * Posts a multipart form to /v1/vfx/add-music on the IO dispatcher and returns the output_url from
 * the JSON reply. Errors are thrown rather than returned: network failures from execute(), a
 * non-success status, a body that isn't JSON, or a blank URL.
 */
package dev.pixelapi.lensora.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Adds a music track to a finished VFX generation. Returns the new output_url. */
suspend fun addMusicRequest(
    generationId: String,
    mode: String,
    youtubeUrl: String,
    startSec: Double,
    musicBytes: ByteArray?,
    apiKey: String,
): String = withContext(Dispatchers.IO) {
    val b = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("generation_id", generationId)
        .addFormDataPart("music_mode", mode)
        .addFormDataPart("music_youtube_url", youtubeUrl)
        .addFormDataPart("music_start", startSec.toString())
    // In any other mode, or with null bytes, no music_file part is sent. The YouTube URL field is
    // sent in every case, even when empty.
    if (mode == "upload" && musicBytes != null) {
        b.addFormDataPart("music_file", "music.m4a", musicBytes.toRequestBody("audio/mp4".toMediaType()))
    }
    val r = Request.Builder().url("${BuildIns.BASE_URL}/v1/vfx/add-music")
        .header("Authorization", "Bearer $apiKey").post(b.build()).build()
    PixelApi.client.newCall(r).execute().use { resp ->
        val txt = resp.body?.string() ?: ""
        if (!resp.isSuccessful) throw RuntimeException(
            "Couldn't add music (${resp.code}). Your video is still saved."
        )
        // Non-JSON text makes JSONObject throw before this check is reached.
        JSONObject(txt).optString("output_url").also {
            if (it.isBlank()) throw RuntimeException("music compose returned no url")
        }
    }
}
