package dev.pixelapi.lensora.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import dev.pixelapi.lensora.util.MediaSaver

/**
 * Share a previously-generated model. If it has already been saved to
 * Downloads/Lensora, we re-share the stored Uri (no re-write). Otherwise
 * we save first, then share the freshly-minted Uri.
 */
internal suspend fun shareOrSaveModel(
    ctx: Context,
    savedUri: MutableState<Uri?>,
    bytes: ByteArray,
    sourceName: String,
    ext: String,
) {
    // A non-null Uri means the model is already in Downloads, so sharing it again writes nothing
    // new.
    val existing = savedUri.value
    if (existing != null) {
        savedUri.value = existing
        // Models are always shared as application/octet-stream, whatever the extension.
        ctx.startActivity(
            MediaSaver.shareIntent(existing, "application/octet-stream"),
        )
        return
    }
    when (val r = MediaSaver.saveAsModel(ctx, bytes, sourceName, ext)) {
        is MediaSaver.Result.Ok -> {
            // Saved before starting the share, so repeated shares reuse this Uri.
            savedUri.value = r.uri
            ctx.startActivity(
                MediaSaver.shareIntent(r.uri, "application/octet-stream"),
            )
        }
        is MediaSaver.Result.Err ->
            Toast.makeText(
                ctx, r.msg, Toast.LENGTH_LONG,
            ).show()
    }
}
