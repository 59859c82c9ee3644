/*
 * Wraps runToolOnce in a retry loop that retries only TransientToolError; any other exception
 * propagates at once. The video upload joins the extra media under "video". The onSubmitted
 * callback is wrapped so the loop knows whether a motion invitation was submitted.
 */
package dev.pixelapi.lensora.network

import dev.pixelapi.lensora.tools.Tool
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Runs a tool, retrying transient errors for up to 8 attempts with growing delays
 *  before giving up. A submitted motion invitation is never retried. */
suspend fun PixelApi.runToolRequest(
    tool: Tool,
    apiKey: String,
    imageBytes: ByteArray?,
    prompt: String?,
    extraValues: Map<String, String> = emptyMap(),
    extraImages: Map<String, ByteArray> = emptyMap(),
    extraMultiImages: Map<String, List<ByteArray>> = emptyMap(),
    extraMedia: Map<String, PixelApi.ContentUriUpload> = emptyMap(),
    videoUpload: PixelApi.ContentUriUpload? = null,
    maxPollSeconds: Int = 600,
    onProgress: ((WaitInfo) -> Unit)? = null,
    onSubmitted: (suspend (String, String) -> Unit)? = null
): ToolResponse = withContext(Dispatchers.IO) {
    // Map plus replaces any existing "video" entry in extraMedia with videoUpload.
    val media = if (videoUpload == null) extraMedia else extraMedia + ("video" to videoUpload)
    var invitationSubmitted = false
    // Sets the flag only for the "motion-invitation" tool, then forwards to the caller's callback.
    val reportSubmitted: suspend (String, String) -> Unit = { id, key ->
        if (tool.id == "motion-invitation") invitationSubmitted = true
        onSubmitted?.invoke(id, key)
    }
    var lastErr: PixelApi.TransientToolError? = null
    repeat(8) { attempt ->
        try {
            return@withContext runToolOnce(
                tool, apiKey, imageBytes, prompt, extraValues, extraImages,
                extraMultiImages, media, maxPollSeconds, onProgress, reportSubmitted
            )
        } catch (e: PixelApi.TransientToolError) {
            lastErr = e
            if (invitationSubmitted) {
                throw RuntimeException("Your invitation is already submitted. Reopen the tool to " +
                    "resume it without another charge.")
            }
            // After the eighth failure no delay is scheduled, and control falls through to the
            // final throw.
            if (attempt + 1 >= 8) return@repeat
            // The multiplier doubles per attempt but is capped at 8; with retryAfterMs 2000 the
            // waits are 2s, 4s, 8s, then 16s for each remaining retry.
            val delayMs = e.retryAfterMs * (1L shl attempt).coerceAtMost(8)
            // The attempt number shown is attempt + 2 because attempt is zero-based and the
            // message names the next try.
            onProgress?.invoke(WaitInfo("retrying", "Servers busy — auto-retrying",
                "Attempt ${attempt + 2} of 8 in ${delayMs / 1000}s…", true,
                (delayMs / 1000).toInt(), (delayMs / 1000).toInt(), 0, "high"))
            delay(delayMs)
        }
    }
    // The last transient error's friendlyMessage is preferred, with a generic message as fallback.
    throw RuntimeException(lastErr?.friendlyMessage
        ?: "Our servers are at peak load. Please try again in a few minutes.")
}
