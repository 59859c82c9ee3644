package dev.pixelapi.lensora.ui.screens

import android.content.Context
import android.net.Uri
import dev.pixelapi.lensora.network.PixelApi

/**
 * Only prepares the upload; fallbackName and fallbackMimeType label the content as MP4 when the
 * picked file gives no name or type.
 */
internal fun uploadVfxVideo(ctx: Context, uploadUri: Uri): PixelApi.ContentUriUpload = PixelApi.prepareContentUriUpload(
            ctx = ctx,
            uri = uploadUri,
            fallbackName = "vfx-input.mp4",
            fallbackMimeType = "video/mp4",
        )
