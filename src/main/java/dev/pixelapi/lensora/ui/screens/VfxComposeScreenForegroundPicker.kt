package dev.pixelapi.lensora.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class VfxComposeScreenForegroundPicker(
    private val fgPicker: ManagedActivityResultLauncher<String, Uri?>,
) : Function0<Unit> {
    override fun invoke() {
        // Opens the picker limited to image MIME types.
        fgPicker.launch("image/*")
    }
}
