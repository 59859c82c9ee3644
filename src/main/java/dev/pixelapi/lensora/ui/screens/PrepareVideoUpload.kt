package dev.pixelapi.lensora.ui.screens

import android.content.Context
import android.net.Uri

import dev.pixelapi.lensora.network.PixelApi

internal suspend fun prepareVideoUpload(
    ctx: Context,
    uri: Uri,
    field: String,
    fallbackMime: String
) = PixelApi.prepareContentUriUpload(
    ctx, uri,
    100L * 1024 * 1024,
    "$field.mp4",
    fallbackMime.replace("*", "mp4")
)
