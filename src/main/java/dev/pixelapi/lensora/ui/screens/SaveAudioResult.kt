package dev.pixelapi.lensora.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import dev.pixelapi.lensora.util.MediaSaver

/**
 * Save a freshly-generated track to MediaStore Music/Lensora. The mime type
 * is derived from the file extension (mp3 or wav).
 */
internal suspend fun saveAudioResult(
    ext: String,
    ctx: Context,
    bytes: ByteArray,
    promptStem: String,
    savedUri: MutableState<Uri?>,
) {
    // Any extension other than mp3, in any letter case, is labelled audio/wav, so a new format
    // needs its own branch here.
    val mime = if (ext.equals("mp3", true)) "audio/mpeg" else "audio/wav"
    when (val r = MediaSaver.saveAsAudio(ctx, bytes, promptStem, ext, mime)) {
        is MediaSaver.Result.Ok -> {
            // Storing the Uri lets a later share reuse this file instead of writing a second copy.
            savedUri.value = r.uri
            // The success toast names the fixed target folder, so it must change if MediaSaver's
            // location does.
            Toast.makeText(
                ctx, "Saved to Music/Lensora", Toast.LENGTH_SHORT,
            ).show()
        }
        is MediaSaver.Result.Err ->
            Toast.makeText(
                ctx, r.msg, Toast.LENGTH_LONG,
            ).show()
    }
}
