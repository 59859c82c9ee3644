package dev.pixelapi.lensora.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import dev.pixelapi.lensora.local.VfxTrim
import dev.pixelapi.lensora.network.PixelApi
import dev.pixelapi.lensora.network.Telemetry
import dev.pixelapi.lensora.network.UserStore
import dev.pixelapi.lensora.tools.Tool
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Submit the selected clip for a VFX edit: trim locally (unless in auto mode),
 * upload, run the VFX tool, optionally add music — a music failure never loses
 * the result — then hand off to the result stage.
 */
suspend fun vfxVideoSubmit(
        onSessionExpired: () -> Unit,
        ctx: Context,
        vfxTool: Tool?,
        effectiveSec: Int,
        apiKey: MutableState<String>,
        autoMode: MutableState<Boolean>,
        status: MutableState<String>,
        videoUri: MutableState<Uri?>,
        startMs: MutableState<Long>,
        endMs: MutableState<Long>,
        prompt: MutableState<String>,
        resolution: MutableState<String>,
        engineKind: MutableState<String>,
        resultUrl: MutableState<String?>,
        stage: MutableState<String>,
        musicMode: MutableState<String>,
        musicUri: MutableState<Uri?>,
        youtubeUrl: MutableState<String>,
        musicStart: MutableState<String>,
        musicNote: MutableState<String>,
        error: MutableState<String>
    ) {
        try {
            // A key typed into the screen takes precedence; the stored key is only the fallback
            // when the field is blank.
            val key = apiKey.value.ifBlank { UserStore.apiKey(ctx) }
            if (key.isBlank()) { onSessionExpired(); return }
            val src = if (autoMode.value) {
                // Auto mode: upload the whole video and let the server pick
                // the moment. No local trimming.
                status.value = "Uploading full video — AI will pick the best moment…"
                videoUri.value!!
            } else {
                status.value = "Trimming your selection…"
                VfxTrim.clip(ctx, videoUri.value!!, startMs.value, endMs.value)
            }
            // Uploading runs on the IO dispatcher so the file read and network write stay off the
            // caller's thread.
            val uploaded = withContext(Dispatchers.IO) { uploadVfxVideo(ctx, src) }
            status.value = "Uploading & rendering… (identity kept automatically)"
            val tool = vfxTool
                ?: throw RuntimeException("VFX tool unavailable.")
            val r = PixelApi.runTool(
                tool, key, prompt = prompt.value,
                extraValues = mapOf(
                    "resolution" to resolution.value,
                    "duration"   to "$effectiveSec",
                    "auto_trim"  to if (autoMode.value) "1" else "0",
                    // Editing engine selected by the user.
                    "kind"       to engineKind.value
                ),
                videoUpload = uploaded,
                onProgress = statusTextUpdater(status),
            )
            resultUrl.value = r.outputUrl
            stage.value = "result"
            // Add the music onto the result. The result is in hand first, so
            // any music failure keeps it and shows a note instead of an error.
            if (musicMode.value != "none") {
                status.value = "Composing your music…"
                // The inner catch keeps a music failure from reaching the outer handler, which
                // would reset the stage to "input" and discard a result already shown.
                try {
                    val track = if (musicMode.value == "upload")
                        // Only the "upload" mode sends local bytes; other modes pass null and rely
                        // on the YouTube URL and start offset.
                        withContext(Dispatchers.IO) { readMusicBytes(ctx, musicUri) } else null
                    val finalUrl = PixelApi.addMusic(
                        key, r.generationId, musicMode.value, youtubeUrl.value,
                        musicStart.value.toDoubleOrNull() ?: 0.0, track,
                    )
                    resultUrl.value = finalUrl
                } catch (m: Throwable) {
                    if (m is CancellationException) throw m
                    musicNote.value = "Your video is ready. We couldn't add that music (" +
                        (m.message?.take(80) ?: "unavailable") + ") — the clip is saved without it."
                }
            }
        } catch (e: Throwable) {
            // Coroutine cancellation must propagate rather than be reported as a failure, so it is
            // rethrown before any error handling or telemetry.
            if (e is CancellationException) throw e
            // A message containing "401" is treated as an expired session, so no error text or
            // telemetry is produced for it.
            if (e.message?.contains("401") == true) { onSessionExpired(); return }
            val msgLow = (e.message ?: "").lowercase()
            // Order matters: a rejected-input exception is classified first, and any message
            // mentioning a timeout wins over one that also mentions "connect".
            val category = when {
                e is PixelApi.UserInputRejected -> "input_rejected"
                msgLow.contains("timed out") || msgLow.contains("timeout") -> "timeout"
                msgLow.contains("connect") -> "network_error"
                else -> "tool_failure"
            }
            // Fire-and-forget telemetry; a failure here is ignored.
            runCatching { Telemetry.post(ctx, category, "vfx-edit-shot", e) }
            // The message is capped at 200 characters so long server responses do not flood the
            // error display.
            error.value = e.message?.take(200) ?: "Something went wrong."
            stage.value = "input"
        }
    }
