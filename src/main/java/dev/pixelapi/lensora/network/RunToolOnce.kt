/*
 * Runs one request for a tool against the API and returns a ToolResponse, or throws an error that
 * tells the caller whether to retry, ask for new input or give up. The request body is built as
 * multipart or JSON from the tool's bodyKind. The "motion-invitation" tool first uploads the
 * portrait, then may wrap the request in a batch of guest names. A non-2xx submit is turned into
 * circuit-open, transient, session or user-facing errors. A 2xx reply either carries output_url
 * inline or an id that is polled, with onSubmitted called before any polling starts.
 */
package dev.pixelapi.lensora.network

import android.util.Base64
import dev.pixelapi.lensora.tools.BodyKind
import dev.pixelapi.lensora.tools.Tool
import kotlinx.coroutines.delay
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * One end-to-end run of a tool against the live API:
 *   submit multipart/JSON -> poll if needed -> done.
 *
 * Sync endpoints respond with output_url inline. Async endpoints respond with
 * a generation_id which we then poll until output_url appears or failure.
 *
 * @param onSubmitted called once with (genId, pollEndpoint) as soon as the
 *   submit call returns a generation_id, before polling begins. For invitation
 *   batches it is called with (batchId, batch generation id). Not called for
 *   sync tools.
 */
suspend fun runToolOnceRequest(
    apiKey: String,
    tool: Tool,
    imageBytes: ByteArray?,
    prompt: String?,
    extraValues: Map<String, String>,
    extraImages: Map<String, ByteArray>,
    extraMultiImages: Map<String, List<ByteArray>>,
    extraMedia: Map<String, PixelApi.ContentUriUpload>,
    onProgress: ((WaitInfo) -> Unit)? = null,
    onSubmitted: (suspend (genId: String, pollEndpoint: String) -> Unit)? = null,
    maxPollSeconds: Int = 360,
): ToolResponse {
    // Checked before any request is built, so a blank key never reaches the network.
    if (apiKey.isBlank()) throw IllegalArgumentException("API key required — sign in first")

    val request: Request = when (tool.bodyKind) {
        BodyKind.MULTIPART -> PixelApi.buildMultipart(tool, apiKey, imageBytes, prompt, extraValues, extraImages, extraMultiImages, extraMedia)
        BodyKind.JSON -> {
            // Media streamed from content URIs can only go into a multipart body, so a JSON tool
            // rejects it up front with IllegalArgumentException.
            require(extraMedia.isEmpty()) { "Streaming media requires a multipart tool" }
            if (tool.id == "motion-invitation") {
                val strictRequired = mapOf(
                    "title_english" to "an invitation title",
                    "primary_name_english" to "a host or first name",
                    "event_date" to "the event date",
                    "venue_name" to "a venue",
                )
                // The first blank or missing field fails with its label, for example a missing
                // venue_name gives "Please enter a venue."
                strictRequired.forEach { (name, label) ->
                    require(!extraValues[name].isNullOrBlank()) { "Please enter $label." }
                }

                // A mutable copy, so photo_url can be added and recipient_names removed without
                // changing the caller's map.
                val strictValues = extraValues.toMutableMap()
                // The photo must be between 1 byte and 20 MiB (20,971,520 bytes) and is uploaded
                // before the main request, which then carries only its URL.
                imageBytes?.let { portrait ->
                    require(portrait.isNotEmpty() && portrait.size <= 20 * 1024 * 1024) { "Choose a photo smaller than 20 MB." }
                    val uploadBody = MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", "portrait.jpg", portrait.toRequestBody("image/jpeg".toMediaType()))
                        .build()
                    val uploadRequest = Request.Builder()
                        .url("${BuildIns.BASE_URL}/v1/invitation-video/upload-photo")
                        .header("Authorization", "Bearer $apiKey")
                        .post(uploadBody)
                        .build()
                    // The response is closed by use whether the block returns or throws.
                    PixelApi.client.newCall(uploadRequest).execute().use { uploadResponse ->
                        if (uploadResponse.code == 429 || uploadResponse.code in 500..599) {
                            // Retry-After is read only as a number of seconds; anything
                            // non-numeric falls back to 10. The result is clamped to 5–60 s, so
                            // "2" gives 5000 ms and "120" gives 60000 ms.
                            val delaySeconds = uploadResponse.header("Retry-After")?.toLongOrNull() ?: 10L
                            throw PixelApi.TransientToolError(
                                "The photo upload is temporarily busy. Retrying shortly.",
                                retryAfterMs = (delaySeconds.coerceIn(5L, 60L)) * 1000L,
                            )
                        }
                        if (!uploadResponse.isSuccessful) {
                            throw RuntimeException("Couldn't upload the photo. Please try again.")
                        }
                        // optString yields "" when photo_url is absent, and that fails the https
                        // check on the next line.
                        val uploadedUrl = JSONObject(uploadResponse.body?.string().orEmpty()).optString("photo_url")
                        require(uploadedUrl.startsWith("https://")) { "Photo upload returned no usable link." }
                        strictValues["photo_url"] = uploadedUrl
                    }
                }

                // Removed so the names are not sent as a normal field. Each line has runs of
                // control characters replaced by one space, is trimmed and cut to 64 characters;
                // blank lines are dropped, so "Ann\tLee" becomes "Ann Lee".
                val recipientText = strictValues.remove("recipient_names").orEmpty()
                val recipients = recipientText.lineSequence()
                    .map { it.replace(Regex("[\u0000-\u001F\u007F]+"), " ").trim().take(64) }
                    .filter(String::isNotBlank)
                    .toList()
                require(recipients.size <= 100) { "Use at most 100 guest names per batch." }

                // The image is passed as null because the photo now travels as photo_url in
                // strictValues.
                val baseRequest = PixelApi.buildJson(tool, apiKey, null, prompt, strictValues, emptyMap(), emptyMap())
                // With no guest names the plain single request is sent; otherwise it is nested
                // inside a batch request.
                if (recipients.isEmpty()) baseRequest else {
                    val buffer = Buffer()
                    // The JSON body built by buildJson is written into a buffer and parsed back,
                    // so it can be embedded as base_request.
                    baseRequest.body!!.writeTo(buffer)
                    val batchBody = JSONObject()
                        .put("base_request", JSONObject(buffer.readUtf8()))
                        .put("recipient_names", JSONArray(recipients))
                    // newBuilder keeps the base request's headers but swaps in the batch URL and
                    // the wrapped body.
                    baseRequest.newBuilder()
                        .url("${BuildIns.BASE_URL}/v1/invitation-video/batch")
                        .post(batchBody.toString().toRequestBody("application/json".toMediaType()))
                        .build()
                }
            } else {
                PixelApi.buildJson(tool, apiKey, imageBytes, prompt, extraValues, extraImages, extraMultiImages)
            }
        }
    }

    val response = PixelApi.client.newCall(request).execute()
    // The body is read once here and reused by every error-parsing step below.
    val body = response.body?.string().orEmpty()
    if (!response.isSuccessful) {
        // 503 with capability_circuit_open: the tool is cooling down. Report the
        // wait to the caller and surface a dedicated error.
        if (response.code == 503) {
            // A body that is not JSON yields null, and the code falls through to the general error
            // handling.
            val parsed = try { JSONObject(body) } catch (_: Throwable) { null }
            if (parsed != null && parsed.optString("error_code") == "capability_circuit_open") {
                val retryAfter = parsed.optInt("retry_after_s", 60)
                // The progress callback is told about the wait, defaulting to 60 s when
                // retry_after_s is absent, before the exception is thrown.
                onProgress?.invoke(WaitInfo(
                    "queued",
                    "Service recovering — your job is safe",
                    parsed.optString("user_message",
                        "This tool is briefly recovering. Auto-retry in ${retryAfter}s."),
                    true,
                    retryAfter,
                    retryAfter,
                    0,
                    "recovering",
                ))
                throw PixelApi.CapabilityCircuitOpen(
                    model = parsed.optString("model", "this tool"),
                    retryAfterS = retryAfter,
                    userMessage = parsed.optString("user_message", ""),
                )
            }
        }
        // Try to extract a friendly message from common shapes:
        //   {"friendly_message":"...","user_message":"..."}
        //   {"detail":{"error":"...","message":"..."}}
        //   {"detail":"string"}
        val friendly = try {
            // The lookup order is friendly_message, user_message, detail.message, detail.error,
            // then detail as a string. A body that is not JSON gives null.
            val parsed = JSONObject(body)
            parsed.optString("friendly_message").takeIf { it.isNotBlank() }
                ?: parsed.optString("user_message").takeIf { it.isNotBlank() }
                // Then detail.message or detail.error, or detail as a plain string
                ?: parsed.optJSONObject("detail").let { d ->
                    if (d != null) {
                        d.optString("message").takeIf { it.isNotBlank() }
                            ?: d.optString("error").takeIf { it.isNotBlank() }
                    } else {
                        parsed.optString("detail").takeIf { it.isNotBlank() }
                    }
                }
        } catch (e: Throwable) {
            null
        }
        val retryHint = try { JSONObject(body).optJSONObject("retry_hint") } catch (_: Throwable) { null }
        // A retry_hint marked transient, any other 503, or a 429 becomes a TransientToolError,
        // with 20000 ms when no retry_after_ms is given.
        if (retryHint?.optBoolean("transient", false) == true ||
            response.code == 503 || response.code == 429) {
            throw PixelApi.TransientToolError(
                friendlyMessage = friendly ?: "Our servers are busy. Auto-retrying…",
                retryAfterMs = retryHint?.optLong("retry_after_ms", 20000) ?: 20000,
            )
        }
        // Map the remaining status codes to user-facing errors, preferring the
        // friendly message extracted above.
        when (response.code) {
            // 401 ignores any server message. 404 and 413 also use fixed text.
            401 -> throw PixelApi.SessionExpired()
            402 -> throw RuntimeException(friendly ?: "You're out of credits. Upgrade to Pro to continue.")
            403 -> throw RuntimeException(friendly ?: "Not allowed.")
            404 -> throw RuntimeException("That tool isn't reachable right now. Try again later.")
            413 -> throw RuntimeException("Your video is too large to upload (max ~95 MB). Trim it or record at a lower resolution, then try again.")
            // 400 or 422 is a UserInputRejected only when the server supplied a message; without
            // one it is a generic error.
            400, 422 -> if (friendly != null) throw PixelApi.UserInputRejected(friendly) else
                throw RuntimeException("Something went wrong. Please try again.")
            in 500..599 -> throw RuntimeException(friendly ?: "Server hiccup — please retry in a moment.")
        }
        // Statuses not matched above, such as 405 or 409, end here.
        throw RuntimeException(friendly ?: "Something went wrong. Please try again.")
    }
    // A 2xx body that is not JSON throws a JSONException from here.
    val json = JSONObject(body)
    if (tool.id == "motion-invitation" && json.has("batch_id")) {
        val batchId = json.getString("batch_id")
        // The id passed to polling is the whole submit response, Base64-encoded without line
        // breaks, after a fixed prefix.
        val batchGenerationId = "invitation-batch:" + Base64.encodeToString(
            body.toByteArray(Charsets.UTF_8), Base64.NO_WRAP
        )
        onSubmitted?.invoke(batchId, batchGenerationId)
        // With the default 360 s and an 8 s pause after each check, this makes about 45 checks.
        val deadline = System.currentTimeMillis() + maxPollSeconds * 1000L
        while (System.currentTimeMillis() < deadline) {
            // The first non-null result from checkGeneration is returned as the tool's response.
            PixelApi.checkGeneration(apiKey, batchGenerationId)?.let { return it }
            delay(8_000)
        }
        throw RuntimeException("Your batch is still processing. Reopen this tool to resume it before creating another batch.")
    }
    // The literal string "null" counts as no URL.
    val sync = json.optString("output_url").takeIf { it.isNotEmpty() && it != "null" } ?: ""
    // The id is taken from generation_id, then id, then job_id.
    val genId = json.optString("generation_id").ifEmpty { json.optString("id").ifEmpty { json.optString("job_id") } }

    // A sync result returns at once, and onSubmitted is not called.
    if (sync.isNotEmpty()) return ToolResponse(genId, sync, "completed")
    if (genId.isEmpty()) throw RuntimeException("Something went wrong on our side. Please try again.")

    // Async endpoint — poll until done
    val pollEndpoint = tool.pollEndpoint.replace("{id}", genId)
    // Called before the first poll, so the caller holds the id even if polling later fails or
    // times out.
    onSubmitted?.invoke(genId, pollEndpoint)
    val startedAt = System.currentTimeMillis()
    val terminalFailures =
        setOf("failed", "blocked", "skipped_discretionary", "cancelled", "canceled")
    var pollFailures = 0
    var lastStatus = "never_polled"
    var lastHttp = 0
    // Elapsed time is counted in whole seconds. Since the delay comes before each poll, the
    // default 360 s allows at most about 144 polls at 2.5 s.
    while ((System.currentTimeMillis() - startedAt) / 1000 < maxPollSeconds) {
        // Poll every 2.5s; slow down to 10s while the status endpoint keeps failing.
        delay(if (pollFailures > 0) 10_000 else 2_500)
        val pollReq = Request.Builder()
            .url("${BuildIns.BASE_URL}$pollEndpoint")
            .header("Authorization", "Bearer $apiKey")
            .get().build()
        val pollResp = PixelApi.client.newCall(pollReq).execute()
        val pollBody = pollResp.body?.string().orEmpty()
        lastHttp = pollResp.code
        // Only consecutive failures count. The first failure comes after a 2.5 s wait and the rest
        // after 10 s each, so 12 in a row take about 112 s plus request time.
        if (!pollResp.isSuccessful) {
            pollFailures += 1
            if (pollFailures >= 12) throw RuntimeException("Couldn't check the job status (HTTP ${pollResp.code}). It may still finish — check Your results shortly.")
            continue
        }
        // Any successful poll resets the failure count and the 2.5 s pace.
        pollFailures = 0
        val j = JSONObject(pollBody)
        // "done" is treated as "completed", and a missing status becomes "unknown", which simply
        // keeps polling.
        val status = j.optString("status").let { if (it == "done") "completed" else it }.ifEmpty { "unknown" }
        lastStatus = status
        // Surface server-supplied wait info while the job is still running.
        if (onProgress != null && status != "completed" && status !in terminalFailures) {
            // Polls without a wait_info object send no progress update.
            WaitInfo.fromJson(j.optJSONObject("wait_info"))?.let { onProgress(it) }
        }
        // A completed status with neither output_url nor result_image_b64 returns nothing, and
        // polling goes on until the deadline.
        if (status == "completed") {
            val out = j.optString("output_url").takeIf { it.isNotEmpty() && it != "null" } ?: ""
            if (out.isNotEmpty()) return ToolResponse(genId, out, "completed")
            val b64 = j.optString("result_image_b64").takeIf { it.isNotEmpty() && it != "null" } ?: ""
            // Inline base64 is returned as a PNG data URI in place of a URL.
            if (b64.isNotEmpty()) return ToolResponse(genId, "data:image/png;base64,$b64", "completed")
        } else if (status in terminalFailures) {
            // Use friendly_message + retry_hint if the server provided them
            val friendly = j.optString("friendly_message").takeIf { it.isNotBlank() }
            val retryHint = j.optJSONObject("retry_hint")
            // A transient retry hint wins over every terminal status, including "blocked".
            val transient = retryHint?.optBoolean("transient", false) ?: false
            val retryMs = retryHint?.optLong("retry_after_ms", 20000) ?: 20000
            if (transient) throw PixelApi.TransientToolError(
                friendly ?: "Our servers are at peak load. Auto-retrying…",
                retryAfterMs = retryMs
            )
            // "failed" with no friendly_message is the only case that reaches the generic error
            // below.
            if (status in setOf("blocked", "skipped_discretionary",
                                 "cancelled", "canceled") || friendly != null) {
                // Blocked, skipped or cancelled jobs, or ones with a server
                // message, are reported as rejected input.
                val msg = friendly ?: if (status == "skipped_discretionary")
                    "This request was skipped to keep capacity available for active users. No credits were charged. Please try again later."
                else
                    "We couldn't process this photo. Please try again with a clearer, front-facing, well-lit photo."
                throw PixelApi.UserInputRejected(msg)
            } else {
                throw RuntimeException("Something went wrong. Please try again.")
            }
        }
    }
    // If no poll ever ran, for example when maxPollSeconds is 0, the message shows never_polled
    // and HTTP 0.
    throw RuntimeException("Timed out after ${maxPollSeconds}s (last_status=$lastStatus, last_http=$lastHttp)")
}
