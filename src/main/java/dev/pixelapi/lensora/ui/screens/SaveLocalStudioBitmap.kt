package dev.pixelapi.lensora.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import dev.pixelapi.lensora.util.MediaSaver

/**
 * Saves the processed bitmap as PNG and tells the user the outcome.
 */
internal suspend fun saveLocalStudioBitmap(ctx: Context, bmp: Bitmap) {
    // Both outcomes show a long toast. On failure, MediaSaver's own message is shown exactly as it
    // was returned.
    when (val r = MediaSaver.saveAsPng(ctx, bmp, "local-studio")) {
        is MediaSaver.Result.Ok ->
            Toast.makeText(ctx, "Saved — processed 100% on-device", Toast.LENGTH_LONG).show()
        is MediaSaver.Result.Err ->
            Toast.makeText(ctx, r.msg, Toast.LENGTH_LONG).show()
    }
}
