/*
 * Validates a VFX form held in shared Compose states and, if it passes, starts the VFX submission.
 * Because the class implements () -> Unit, it can be passed wherever a no-argument callback is
 * expected. Each invoke runs its checks in a fixed order: video, prompt, YouTube link, uploaded
 * audio. The first failing check writes its message to error and stops. Otherwise stage becomes
 * "working" and vfxVideoSubmit is launched in scope with the same state objects, so its progress
 * and results show up in the caller's states.
 */
package dev.pixelapi.lensora.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import dev.pixelapi.lensora.tools.Tool
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Validates the VFX form and, if it is complete, launches the VFX job. */
internal class VfxSubmitAction(
    private val error: MutableState<String>,
    private val videoUri: MutableState<Uri?>,
    private val prompt: MutableState<String>,
    private val musicMode: MutableState<String>,
    private val youtubeUrl: MutableState<String>,
    private val musicUri: MutableState<Uri?>,
    private val stage: MutableState<String>,
    private val scope: CoroutineScope,
    private val onSessionExpired: () -> Unit,
    private val ctx: Context,
    private val vfxTool: Tool,
    private val effectiveSec: Int,
    private val apiKey: MutableState<String>,
    private val autoMode: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val startMs: MutableState<Long>,
    private val endMs: MutableState<Long>,
    private val resolution: MutableState<String>,
    private val engineKind: MutableState<String>,
    private val resultUrl: MutableState<String?>,
    private val musicStart: MutableState<String>,
    private val musicNote: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Clearing first means a message from an earlier attempt never survives a submit that
        // passes; at most one new message is set per call.
        setError(error = error, value = "")
        if (videoUri.value == null) { setError(error = error, value = "Pick a video first.")
                                      return }
        if (prompt.value.isBlank()) { setError(error = error, value = "Describe the look you want.")
                                      return }
        // The music checks apply only to the "youtube" and "upload" modes; any other mode passes
        // with no source. For example, "upload" with musicUri null gives the audio-file message.
        if (musicMode.value == "youtube" && youtubeUrl.value.isBlank()) {
            setError(error = error, value = "Paste a YouTube link or pick another music option.")
            return
        }
        if (musicMode.value == "upload" && musicUri.value == null) {
            setError(error = error, value = "Choose an audio file or pick another music option.")
            return
        }
        // This is set synchronously, before the coroutine starts; stage is also passed on so the
        // submission can change it later.
        setStage(stage = stage, value = "working")
        // invoke returns at once; the job runs in scope and is cancelled along with that scope.
        scope.launch {
            vfxVideoSubmit(
                onSessionExpired = onSessionExpired, ctx = ctx, vfxTool = vfxTool,
                effectiveSec = effectiveSec, apiKey = apiKey, autoMode = autoMode, status = status,
                videoUri = videoUri, startMs = startMs, endMs = endMs, prompt = prompt,
                resolution = resolution, engineKind = engineKind, resultUrl = resultUrl,
                stage = stage, musicMode = musicMode, musicUri = musicUri,
                youtubeUrl = youtubeUrl, musicStart = musicStart, musicNote = musicNote,
                error = error,
            )
        }
    }
}
