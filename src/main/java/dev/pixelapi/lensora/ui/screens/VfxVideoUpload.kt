package dev.pixelapi.lensora.ui.screens

import android.content.Context
import android.net.Uri
import dev.pixelapi.lensora.network.PixelApi

/**
 * Only prepares the upload; debugName and mimeType label the content as MP4 whatever the picked
 * file is.
 */
private fun uploadVfxVideo(ctx: Context, uploadUri: Uri): PixelApi.ContentUriUpload = PixelApi.prepareContentUriUpload(
            ctx = ctx,
            uri = uploadUri,
            debugName = "vfx-input.mp4",
            mimeType = "video/mp4",
        )
