package dev.pixelapi.lensora.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/**
 * Pick button click: opens the system picker for any video type.
 */
internal class VfxVideoPickClick(
    private val videoPicker: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    /**
     * The MIME filter lets the user choose any video format.
     */
    override fun invoke() = videoPicker.launch("video/*")
}
