/*
 * Shows the pick button's text, reading videoUri on each composition so the label switches from
 * the choose prompt to the change prompt once a Uri is set.
 */
package dev.pixelapi.lensora.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Pick button label; changes once a video has been chosen.
 */
internal class VfxVideoPickButtonLabel(
    private val videoUri: MutableState<Uri?>,
) {
    @Composable
    operator fun invoke(outlinedButton: RowScope) {
        Text(
            text = if (videoUri.value == null) "Choose video…" else "✓ change video",
        )
    }
}
