/*
 * A no-argument handler for one recent generation: a video is handed to another app by its URL,
 * while an image needs the bitmap already held in bitmapState and is saved inside the caller's
 * coroutine scope.
 */
package dev.pixelapi.lensora.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import dev.pixelapi.lensora.network.PixelApi
import dev.pixelapi.lensora.util.MediaSaver

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Videos are opened in an external player; images are saved as PNG to the gallery.
internal class RecentViewerOpenOrSave(
    private val isVideo: Boolean,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val item: PixelApi.RecentGen,
    private val bitmapState: MutableState<Bitmap?>,
) : () -> Unit {
    override fun invoke() {
        if (isVideo) {
            // runCatching absorbs the failure when no app can open the URL, so the tap does
            // nothing instead of crashing.
            runCatching {
                ctx.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(item.outputUrl)),
                )
            }
            return
        }
        // If the image has not loaded yet, nothing is saved and no toast is shown.
        val bitmap = bitmapState.value ?: return
        scope.launch {
            val saved = MediaSaver.saveAsPng(
                ctx, bitmap, "lensora_${item.generationId.take(8)}",
            )
            Toast.makeText(
                ctx,
                if (saved is MediaSaver.Result.Ok) "Saved to Photos" else "Couldn't save",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}
