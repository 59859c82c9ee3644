package dev.pixelapi.lensora.network

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import dev.pixelapi.lensora.ui.screens.BoundingBox
import dev.pixelapi.lensora.ui.screens.loadOrientedBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Prepare the VFX object-compose twin flow and block until the server signals
 * `completed`, then fetch the auto-detected state (suggested bbox + light-
 * geometry hint).
 *
 * Images are loaded as oriented Bitmaps and re-encoded to JPEG; the raw
 * `contentResolver.openInputStream` bytes are only the fallback.
 *
 * The returned [PixelApi.VfxComposePrepareState] holds the prepare job id
 * (used by `vfxComposeFinalize`) AND the auto-detected bbox + light geometry.
 */
suspend fun PixelApi.vfxComposePrepareAndPollRequest(
    ctx: Context,
    fgUri: Uri,
    bgUri: Uri?,
    prompt: String,
    onProgress: ((written: Long, total: Long) -> Unit)? = null,
    maxPollSeconds: Int = 180,
): PixelApi.VfxComposePrepareState = withContext(Dispatchers.IO) {
    val apiKey = UserStore.apiKey(ctx)
    require(apiKey.isNotBlank()) { "Sign in required" }

    // Returns null when the Bitmap cannot be decoded, so the caller can fall back to the raw
    // stream; the Bitmap is recycled once its JPEG bytes are taken.
    fun loadUri(uri: Uri): ByteArray? {
        // Preferred path — oriented Bitmap re-encoded as JPEG.
        val bmp = loadOrientedBitmap(ctx, uri)
        if (bmp != null) {
            val out = java.io.ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)
            bmp.recycle()
            return out.toByteArray()
        }
        return null
    }

    // The foreground is required: decode first, then raw bytes, and only if both fail does the
    // call throw.
    val fgBytes = loadUri(fgUri)
        ?: ctx.contentResolver.openInputStream(fgUri)?.use { it.readBytes() }
        ?: error("Could not read foreground image")
    // Background is optional; if the Bitmap decode fails, fall back to the
    // raw stream, and send none if that cannot be opened either.
    val bgBytes = bgUri?.let { uri ->
        loadUri(uri) ?: ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }

    val mpb = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("foreground", "fg.jpg", fgBytes.toRequestBody("image/jpeg".toMediaType()))
        .addFormDataPart("prompt", prompt)
    bgBytes?.let {
        mpb.addFormDataPart("background", "bg.jpg", it.toRequestBody("image/jpeg".toMediaType()))
    }
    // The progress wrapper is used only when a callback is given; it reports bytes written for the
    // whole multipart body, background included.
    val body = onProgress?.let { ProgressRequestBody(mpb.build(), it) } ?: mpb.build()
    val prepReq = okhttp3.Request.Builder()
        .url("${BuildIns.BASE_URL}/v1/image/vfx-compose/prepare")
        .header("Authorization", "Bearer $apiKey")
        .post(body)
        .build()
    val resp = client.newCall(prepReq).execute()
    val prepBody = resp.body?.string().orEmpty()
    if (!resp.isSuccessful) {
        val msg = runCatching { JSONObject(prepBody).optString("detail", prepBody) }.getOrDefault(prepBody)
        error("prepare failed: HTTP ${resp.code} — ${msg.take(200)}")
    }
    val prepJson = JSONObject(prepBody)
    // The job id is read from "id" first and falls back to "generation_id"; if both are blank the
    // call fails before polling.
    val jobId = prepJson.optString("id").ifBlank { prepJson.optString("generation_id") }
    require(jobId.isNotBlank()) { "prepare returned no job id" }

    // Poll every 2 s until the job completes, fails or the deadline passes.
    val deadline = System.currentTimeMillis() + maxPollSeconds * 1000L
    var ready = false
    // The loop sleeps before each check, so the first status request goes out 2 s after prepare.
    // With the default 180 s, about 90 checks run at most.
    while (System.currentTimeMillis() < deadline) {
        kotlinx.coroutines.delay(2000)
        val statusReq = okhttp3.Request.Builder()
            .url("${BuildIns.BASE_URL}/v1/image/$jobId")
            .header("Authorization", "Bearer $apiKey")
            .get()
            .build()
        val sr = client.newCall(statusReq).execute()
        // A status body that is unreadable or not JSON counts as "not done yet" and the loop keeps
        // polling, rather than failing.
        val sj = runCatching { JSONObject(sr.body?.string().orEmpty()) }.getOrDefault(JSONObject())
        val status = sj.optString("status")
        if (status == "completed") { ready = true; break }
        if (status == "failed") {
            val msg = sj.optString("error_message").ifBlank { "unknown error" }
            error("prepare failed: $msg")
        }
    }
    // Reached only when the deadline passes without "completed"; a "failed" status has already
    // thrown inside the loop.
    if (!ready) error("prepare timed out after ${maxPollSeconds}s")

    // Fetch the state — auto bbox + light-geometry suggestion.
    val stateReq = okhttp3.Request.Builder()
        .url("${BuildIns.BASE_URL}/v1/image/vfx-compose/state/$jobId")
        .header("Authorization", "Bearer $apiKey")
        .get()
        .build()
    val sr = client.newCall(stateReq).execute()
    if (!sr.isSuccessful) { sr.close(); error("state fetch failed: HTTP ${sr.code}") }
    // Size arrays and the bbox are read leniently: missing values become 0, so a 0 width or height
    // means the server did not report it.
    val sj = JSONObject(sr.body?.string() ?: "{}")
    val matteSize = sj.optJSONArray("matte_size")
    val bgSize = sj.optJSONArray("bg_size")
    val s = sj.optJSONObject("suggested_bbox") ?: JSONObject()
    PixelApi.VfxComposePrepareState(
        id = jobId,
        matteUrl = sj.optString("matte_url"),
        bgUrl = sj.optString("bg_url"),
        matteW = matteSize?.optInt(0) ?: 0,
        matteH = matteSize?.optInt(1) ?: 0,
        bgW = bgSize?.optInt(0) ?: 0,
        bgH = bgSize?.optInt(1) ?: 0,
        suggestedBox = BoundingBox(
            x = s.optInt("x"), y = s.optInt("y"),
            w = s.optInt("w"), h = s.optInt("h"),
        ),
        lightAngleDeg = sj.optDouble("light_angle_deg", 35.0).toFloat(),
        lightConfidence = sj.optDouble("light_confidence", 0.5).toFloat(),
        lightSource = sj.optString("light_source").ifBlank { null },
    )
}
