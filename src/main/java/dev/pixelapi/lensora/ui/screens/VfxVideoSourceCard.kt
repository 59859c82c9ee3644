/*
 * Builds the source-video step inside a card: a heading, an outlined button that opens the video
 * picker and whose label follows the chosen Uri, and a duration line. The launcher, chosen Uri and
 * duration are shared state passed in by the caller, so values written elsewhere, such as a pick
 * result, show up here on recomposition.
 */
package dev.pixelapi.lensora.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Source video card content: title, pick button and, once the
 * clip length is known, the full duration.
 */
internal class VfxVideoSourceCard(
    private val videoPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val videoUri: MutableState<Uri?>,
    private val durationMs: MutableState<Long>,
) {
    @Composable
    operator fun invoke(card: ColumnScope) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("1. Source video", fontWeight = FontWeight.SemiBold)
            OutlinedButton(onClick = VfxVideoPickClick(videoPicker)) {
                // Passing this hands the button's RowScope to the label.
                VfxVideoPickButtonLabel(videoUri)(this)
            }
            // The duration line stays hidden until a positive length is stored, so zero or
            // negative values show nothing.
            if (durationMs.value > 0L) {
                Text(
                    text = "Full clip: " + fmt(durationMs.value) + " · you'll upload only your selection below.",
                    color = Color(0xFF94A3B8),
                    fontSize = 11.sp,
                )
            }
        }
    }
}
