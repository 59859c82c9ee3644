/*
 * Bundles eleven Compose state holders behind a no-argument function, so the screen's starting
 * values can be restored by one call wherever a () -> Unit is expected.
 */
package dev.pixelapi.lensora.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState

class ResetStateAction(
    private val stage: MutableState<String>,
    private val resultUrl: MutableState<String?>,
    private val videoUri: MutableState<Uri?>,
    private val thumbs: MutableState<List<Bitmap>>,
    private val durationMs: MutableState<Long>,
    private val prompt: MutableState<String>,
    private val musicMode: MutableState<String>,
    private val youtubeUrl: MutableState<String>,
    private val musicUri: MutableState<Uri?>,
    private val musicNote: MutableState<String>,
    private val error: MutableState<String>,
) : () -> Unit {
    /**
     * Passes each holder a fixed starting value through its matching set helper: stage "input",
     * musicMode "none", text fields empty, the Uris and result URL null, thumbnails an empty list
     * and duration 0.
     */
    override fun invoke() {
        setStage(stage, "input")
        setResultUrl(resultUrl, null)
        setVideoUri(videoUri, null)
        setThumbs(thumbs, emptyList())
        setDurationMs(durationMs, 0L)
        setPrompt(prompt, "")
        setMusicMode(musicMode, "none")
        setYoutubeUrl(youtubeUrl, "")
        setMusicUri(musicUri, null)
        setMusicNote(musicNote, "")
        setError(error, "")
    }
}
