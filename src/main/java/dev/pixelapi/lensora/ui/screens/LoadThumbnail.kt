package dev.pixelapi.lensora.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

/** Thumbnail of the picked video. */
private fun loadThumbnail(ctx: Context, uri: Uri): Bitmap? =
    loadVideoThumbnail(ctx, uri)
