/*
 * Sends the chosen bounding box and composite settings for a job created by the prepare step, and
 * returns the result image URL. It runs on the IO dispatcher. It reads the API key from UserStore,
 * builds a JSON payload and posts it. A non-2xx reply or a missing output_url is raised as an
 * IllegalStateException through error().
 */
package dev.pixelapi.lensora.network

import android.content.Context
import dev.pixelapi.lensora.ui.screens.BoundingBox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Finalize step: sends the chosen bbox and composite settings to
 * POST /v1/image/vfx-compose/finalize for a prepared job.
 *
 * Returns the result image URL on success.
 */
suspend fun PixelApi.vfxComposeFinalizeRequest(
    ctx: Context,
    prepareId: String,
    bbox: BoundingBox,
    subjectAngleDeg: Float,
    // Optional settings; null leaves the field out of the request.
    shadowOpacity: Int? = null,
    lightAngleDeg: Float? = null,
    toneMatchStrength: Float? = null,
): String = withContext(Dispatchers.IO) {
    val apiKey = UserStore.apiKey(ctx)
    // Throws IllegalArgumentException before any network call when no key is stored.
    require(apiKey.isNotBlank()) { "Sign in required" }

    val payload = JSONObject()
        .put("prepare_id", prepareId)
        .put("bbox", JSONObject()
            .put("x", bbox.x).put("y", bbox.y)
            .put("w", bbox.w).put("h", bbox.h))
        .put("subject_angle_deg", subjectAngleDeg.toDouble())
    // Each optional setting is added only when non-null, so an omitted setting is absent from the
    // JSON rather than sent as null.
    shadowOpacity?.let { payload.put("shadow_opacity", it) }
    lightAngleDeg?.let { payload.put("light_angle_deg", it.toDouble()) }
    toneMatchStrength?.let { payload.put("tone_match_strength", it.toDouble()) }

    val request = okhttp3.Request.Builder()
        .url("${BuildIns.BASE_URL}/v1/image/vfx-compose/finalize")
        .header("Authorization", "Bearer $apiKey")
        .post(payload.toString().toRequestBody("application/json".toMediaType()))
        .build()
    val resp = client.newCall(request).execute()
    val body = resp.body?.string().orEmpty()
    if (!resp.isSuccessful) {
        // The message prefers the JSON "detail" field. If the body is not JSON, the raw body is
        // used instead. Either is cut to 200 characters below.
        val msg = runCatching { JSONObject(body).optString("detail", body) }.getOrDefault(body)
        error("finalize failed: HTTP ${resp.code} — ${msg.take(200)}")
    }
    val obj = JSONObject(body)
    // A blank or missing output_url throws with the first 200 characters of the body. Otherwise
    // the URL is the function's result.
    obj.optString("output_url").ifBlank {
        error("finalize returned no output_url: ${body.take(200)}")
    }
}
