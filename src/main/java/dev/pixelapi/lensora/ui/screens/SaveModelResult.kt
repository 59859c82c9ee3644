/*
 * Writes the model bytes with MediaSaver.saveAsModel. On success it stores the Uri in savedUri,
 * which shareOrSaveModel checks so it can share without saving again. On failure it shows the
 * error message in a long toast.
 */
package dev.pixelapi.lensora.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import dev.pixelapi.lensora.util.MediaSaver

/**
 * Save a freshly-generated 3D model to MediaStore Downloads/Lensora.
 */
internal suspend fun saveModelResult(
    ctx: Context,
    bytes: ByteArray,
    sourceName: String,
    ext: String,
    savedUri: MutableState<Uri?>,
) {
    when (val r = MediaSaver.saveAsModel(ctx, bytes, sourceName, ext)) {
        is MediaSaver.Result.Ok -> {
            savedUri.value = r.uri
            Toast.makeText(
                ctx, "Saved to Download/Lensora", Toast.LENGTH_SHORT,
            ).show()
        }
        is MediaSaver.Result.Err ->
            Toast.makeText(
                ctx, r.msg, Toast.LENGTH_LONG,
            ).show()
    }
}
