package dev.pixelapi.lensora.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Probe a picked video off the main thread for its duration and thumbnails, then reset
 * the range to start at 0 and end no later than maxSec. */
internal suspend fun loadVideoInfo(
    status: MutableState<String>, ctx: Context, uri: Uri,
    durationMs: MutableState<Long>, thumbs: MutableState<List<Bitmap>>,
    maxSec: Int, startMs: MutableState<Long>, endMs: MutableState<Long>,
) {
    setStatus(status = status, value = "Reading video…")
    // Probing and frame extraction run on the IO dispatcher so the UI thread is not blocked.
    val (realMs, frames) = withContext(Dispatchers.IO) { probeAndThumbs(ctx, uri) }
    setDurationMs(durationMs = durationMs, value = realMs)
    setThumbs(thumbs = thumbs, value = frames)
    setStartMs(startMs = startMs, value = 0L)
    // Clamps the end to the cap. For example, a 95 s clip with maxSec 60 ends at 60000 ms, and a
    // 40 s clip ends at 40000 ms.
    setEndMs(endMs = endMs, value = minOf(realMs, maxSec * 1000L))
    setStatus(status = status, value = "")
}
