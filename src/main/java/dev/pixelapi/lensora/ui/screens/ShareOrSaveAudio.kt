/*
 * Shares a generated audio track and saves it through MediaSaver first only when savedUri is still
 * null. The new Uri is then kept so later shares reuse it.
 */
package dev.pixelapi.lensora.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import dev.pixelapi.lensora.util.MediaSaver

internal suspend fun shareOrSaveAudio(
    ext: String,
    ctx: Context,
    savedUri: MutableState<Uri?>,
    bytes: ByteArray,
    promptStem: String,
) {
    // The extension match ignores case: "MP3" gives audio/mpeg, and any other extension, such as
    // "ogg", gives audio/wav.
    val mime = if (ext.equals("mp3", true)) "audio/mpeg" else "audio/wav"
    val existing = savedUri.value
    if (existing != null) {
        savedUri.value = existing
        ctx.startActivity(MediaSaver.shareIntent(existing, mime))
        return
    }
    when (val r = MediaSaver.saveAsAudio(ctx, bytes, promptStem, ext, mime)) {
        is MediaSaver.Result.Ok -> {
            savedUri.value = r.uri
            ctx.startActivity(MediaSaver.shareIntent(r.uri, mime))
        }
        is MediaSaver.Result.Err ->
            Toast.makeText(
                ctx, r.msg, Toast.LENGTH_LONG,
            ).show()
    }
}
