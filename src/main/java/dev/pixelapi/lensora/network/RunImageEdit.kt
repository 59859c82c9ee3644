/*
 * Starts a firered-edit job with one POST, then polls that generation by id until it completes,
 * fails or the deadline passes. The start reply supplies both the id and the credits_used value
 * carried into the result. The optional onStatus callback gets a message before the request and
 * again once polling begins. Errors surface as RuntimeException messages, with the literal
 * SESSION_EXPIRED for any 401.
 */
package dev.pixelapi.lensora.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Edit an image with a text prompt (firered-edit model) on the server, then
 *  poll the generation every 2.5 s until it finishes or the deadline passes. */
internal suspend fun editImageRequest(onStatus: ((String) -> Unit)?, imageUrl: String, prompt: String, apiKey: String, maxPollSeconds: Int): PixelApi.ImageEditResult = withContext(Dispatchers.IO) {
    onStatus?.invoke("Sending to our GPUs…")
    val body = JSONObject()
        .put("image", PixelApi.imageInputForGpuEdit(imageUrl))
        .put("prompt", prompt)
        .put("model", "firered-edit")
        .toString()
    val req = Request.Builder()
        .url("${BuildIns.BASE_URL}/v1/image/edit")
        .header("Authorization", "Bearer $apiKey")
        .post(body.toRequestBody("application/json".toMediaType()))
        .build()
    PixelApi.client.newCall(req).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
            // A 400 prefers the server's detail field, falling back to a fixed message when the
            // body isn't JSON or detail is blank.
            throw RuntimeException(when (resp.code) {
                401 -> "SESSION_EXPIRED"
                402 -> "Not enough credits — top up in the app."
                400 -> runCatching { JSONObject(text).optString("detail") }.getOrNull()
                    ?.takeIf { it.isNotBlank() } ?: "That edit can't be applied to this image."
                else -> "Could not start the edit (${resp.code})."
            })
        }
        val json = runCatching { JSONObject(text) }.getOrNull()
        // Accepts either id or generation_id; credits default to 0 when the body is missing or
        // can't be parsed.
        val id = json?.let { it.optString("id").ifBlank { it.optString("generation_id") } }.orEmpty()
        val credits = json?.optInt("credits_used", 0) ?: 0
        if (id.isBlank()) throw RuntimeException("Could not start the edit.")
        onStatus?.invoke("Editing on our GPUs… this can take up to a minute.")
        // Example: maxPollSeconds 60 sets a deadline 60000 ms away, giving at most 24 polls spaced
        // 2.5 s apart; zero or a negative value skips polling entirely.
        val deadline = System.currentTimeMillis() + maxPollSeconds * 1000L
        while (System.currentTimeMillis() < deadline) {
            delay(2500)
            val pollReq = Request.Builder()
                .url("${BuildIns.BASE_URL}/v1/image/" + id)
                .header("Authorization", "Bearer $apiKey")
                .get().build()
            PixelApi.client.newCall(pollReq).execute().use { pr ->
                val pText = pr.body?.string().orEmpty()
                // Non-401 poll errors and unparseable bodies are ignored, and the loop retries
                // after the next delay.
                if (!pr.isSuccessful) {
                    if (pr.code == 401) throw RuntimeException("SESSION_EXPIRED")
                    return@use
                }
                val pj = runCatching { JSONObject(pText) }.getOrNull() ?: return@use
                val status = pj.optString("status")
                if (status == "completed") {
                    val out = pj.optString("output_url")
                    if (out.isBlank()) throw RuntimeException("The edit finished but returned no image.")
                    // Returning from withContext inside the inline use blocks still closes both
                    // responses.
                    return@withContext PixelApi.ImageEditResult(outputUrl = out, creditsUsed = credits)
                }
                if (status == "failed" || status == "blocked") {
                    throw RuntimeException(
                        pj.optString("error_message").ifBlank { "The edit did not complete." }
                    )
                }
            }
        }
    }
    // Reached only when the deadline passes with the generation unfinished or never readable.
    throw RuntimeException("The edit is taking longer than expected. Please check Recent results shortly.")
}
