/*
 * Turns a picked video into an upload descriptor and a thumbnail, storing both under the same
 * field key in two Compose state maps. Preparation and thumbnail loading run on the IO dispatcher,
 * while map writes happen back on the caller's context. Any failure clears both entries for that
 * field and shows a toast.
 */
package dev.pixelapi.lensora.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.snapshots.SnapshotStateMap

import dev.pixelapi.lensora.network.PixelApi
import dev.pixelapi.lensora.network.Telemetry
import dev.pixelapi.lensora.tools.Tool

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleExtraMediaPick(
    ctx: Context,
    tool: Tool,
    uri: Uri,
    field: String,
    fallbackMime: String,
    extraMedia: SnapshotStateMap<String, PixelApi.ContentUriUpload?>,
    extraMediaThumbs: SnapshotStateMap<String, Bitmap>
) {
    try {
        val upload = withContext(Dispatchers.IO) {
            prepareVideoUpload(ctx, uri, field, fallbackMime)
        }
        extraMedia[field] = upload
        val thumb = withContext(Dispatchers.IO) { loadVideoThumbnail(ctx, uri) }
        // A missing thumbnail removes any stale one left from an earlier pick for this field.
        if (thumb != null) extraMediaThumbs[field] = thumb else extraMediaThumbs.remove(field)
    } catch (_: PixelApi.MediaTooLargeException) {
        extraMedia.remove(field)
        extraMediaThumbs.remove(field)
        Toast.makeText(
            ctx,
            "Video is too large (max 100 MB). Trim it and try again.",
            Toast.LENGTH_LONG
        ).show()
    } catch (e: Throwable) {
        // Cancellation is rethrown so it still propagates instead of being reported as a failed
        // open.
        if (e is CancellationException) throw e
        extraMedia.remove(field)
        extraMediaThumbs.remove(field)
        Toast.makeText(
            ctx,
            "Couldn't open that video. Please try another.",
            Toast.LENGTH_LONG
        ).show()
        Telemetry.post(ctx, "tool_failure", tool.id, e, "media_open_failed")
    }
}
