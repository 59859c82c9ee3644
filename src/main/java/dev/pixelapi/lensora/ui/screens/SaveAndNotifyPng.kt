/*
 * Saves a bitmap as a PNG named after tool.id and reports the result in a toast; signed-out users
 * get the sign-in callback instead.
 */
package dev.pixelapi.lensora.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast

import dev.pixelapi.lensora.network.UserStore
import dev.pixelapi.lensora.tools.Tool
import dev.pixelapi.lensora.util.MediaSaver

/** Save bitmap as PNG (sign-in required) and toast the outcome. */
internal suspend fun saveAndNotifyPng(
    ctx: Context,
    onSignInRequired: () -> Unit,
    bmp: Bitmap,
    tool: Tool,
) {
    // Nothing is saved while signed out.
    if (!UserStore.isSignedIn(ctx)) { onSignInRequired(); return }
    val r = MediaSaver.saveAsPng(ctx, bmp, tool.id)
    // An Err shows its own message, and shows it longer than the success text.
    when (r) {
        is MediaSaver.Result.Ok -> Toast.makeText(ctx, "Saved to Pictures/Lensora", Toast.LENGTH_SHORT).show()
        is MediaSaver.Result.Err -> Toast.makeText(ctx, r.msg, Toast.LENGTH_LONG).show()
    }
}
