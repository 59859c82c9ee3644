package dev.pixelapi.lensora.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

/** Loads the thumbnail for the picked video. */
suspend fun toolFlowScreenVideoThumbnail(ctx: Context, u: Uri): Bitmap? = loadVideoThumbnail(ctx, u)
