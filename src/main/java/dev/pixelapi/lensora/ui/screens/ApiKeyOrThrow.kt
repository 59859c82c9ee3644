package dev.pixelapi.lensora.ui.screens

import android.content.Context
import dev.pixelapi.lensora.network.PixelApi
import dev.pixelapi.lensora.network.UserStore

/** The stored API key; with none stored it throws, as an expired session would. */
internal suspend fun Context.apiKeyOrThrow(): String =
    UserStore.apiKey(this).ifBlank { throw PixelApi.SessionExpired() }
