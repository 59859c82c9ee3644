package dev.pixelapi.lensora.ui.screens

import dev.pixelapi.lensora.network.PixelApi

// Downloads the raw bytes of a generation's output.
internal suspend fun downloadBytes(url: String): ByteArray =
    PixelApi.fetchOutput(url)
