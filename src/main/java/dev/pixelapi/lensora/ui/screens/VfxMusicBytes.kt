/*
 * Loads the picked music file fully into memory; null when no URI is set or no stream opens.
 */
package dev.pixelapi.lensora.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal fun readMusicBytes(ctx: Context, musicUri: MutableState<Uri?>): ByteArray? = musicUri.value?.let { uri ->
            ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }
