/*
 * Saves a bitmap as a PNG like saveAndNotifyPng, but on success opens a share intent for the saved
 * file instead of toasting.
 */
package dev.pixelapi.lensora.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast

import dev.pixelapi.lensora.network.UserStore
import dev.pixelapi.lensora.tools.Tool
import dev.pixelapi.lensora.util.MediaSaver

/** Save bitmap as PNG (sign-in required) and open the system share sheet. */
internal suspend fun shareOrNotifySaved(
    ctx: Context,
    onSignInRequired: () -> Unit,
    bmp: Bitmap,
    tool: Tool,
) {
    // Signed-out users get the sign-in callback, and nothing is saved or shared.
    if (!UserStore.isSignedIn(ctx)) { onSignInRequired(); return }
    val r = MediaSaver.saveAsPng(ctx, bmp, tool.id)
    when (r) {
        is MediaSaver.Result.Ok -> {
            // Only a successful save reaches this step, so the shared uri always refers to a file
            // that was written.
            ctx.startActivity(MediaSaver.shareIntent(r.uri))
        }
        is MediaSaver.Result.Err -> Toast.makeText(ctx, r.msg, Toast.LENGTH_LONG).show()
    }
}
