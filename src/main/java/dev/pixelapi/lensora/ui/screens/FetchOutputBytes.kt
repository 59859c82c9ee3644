package dev.pixelapi.lensora.ui.screens

import dev.pixelapi.lensora.network.PixelApi

/** Fetches the bytes behind a job output URL. */
internal suspend fun fetchOutputBytes(url: String): ByteArray = PixelApi.fetchOutput(url)
