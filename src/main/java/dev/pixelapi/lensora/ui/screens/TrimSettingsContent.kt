/*
 * Renders the trim step of the video form. Two buttons toggle autoMode, and the body below shows
 * either a note about automatic selection or a TrimStrip followed by a readout of the chosen
 * range. Shared state is read and written only through get/set helpers on the MutableState holders
 * the caller passes in. maxSec, minSec and selectedSec are plain Ints fixed at construction, so
 * the limits and readout change only when a new instance is built.
 */
package dev.pixelapi.lensora.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.pixelapi.lensora.ui.theme.good

/**
 * maxSec and minSec bound the trim window in seconds; selectedSec is only displayed here, never
 * computed.
 */
class TrimSettingsContent(
    private val maxSec: Int,
    private val minSec: Int,
    private val selectedSec: Int,
    private val autoMode: MutableState<Boolean>,
    private val thumbs: MutableState<List<Bitmap>>,
    private val durationMs: MutableState<Long>,
    private val startMs: MutableState<Long>,
    private val endMs: MutableState<Long>,
) {
    /**
     * As a ColumnScope extension it can be called only inside a Column, yet it still wraps its
     * content in its own padded Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("2. Which part of the video?", fontWeight = FontWeight.SemiBold)
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Uses filled colors when autoMode is false; the other button tests the same state
                // the opposite way, so exactly one looks selected.
                OutlinedButton(
                    onClick = { setAutoMode(autoMode, false) },
                    colors = if (!getAutoMode(autoMode)) ButtonDefaults.buttonColors() else ButtonDefaults.outlinedButtonColors(),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                    content = TrimModeLabels.trimMyself,
                )
                OutlinedButton(
                    onClick = { setAutoMode(autoMode, true) },
                    colors = if (getAutoMode(autoMode)) ButtonDefaults.buttonColors() else ButtonDefaults.outlinedButtonColors(),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                    content = TrimModeLabels.autoPick,
                )
            }
            // Auto mode hides the strip without touching startMs or endMs, so they keep their last
            // values.
            if (getAutoMode(autoMode)) {
                Text(
                    "The system finds the most action-packed ${maxSec}s for you — no trimming needed. Note: the full video uploads so the AI can see everything.",
                    color = Color(0xFF94A3B8),
                    fontSize = 11.sp,
                )
            } else {
                Text(
                    "Drag the handles (max ${maxSec}s)",
                    color = Color(0xFF94A3B8),
                    fontSize = 11.sp,
                )
                // Seconds are converted to the strip's millisecond units, e.g. maxSec 15 becomes a
                // 15000 ms window cap; onChange stores the new start before the new end.
                TrimStrip(
                    thumbs = getThumbs(thumbs),
                    totalMs = getDurationMs(durationMs),
                    startMs = getStartMs(startMs),
                    endMs = getEndMs(endMs),
                    maxWindowMs = maxSec * 1000L,
                    minWindowMs = minSec * 1000L,
                    onChange = { newStart, newEnd ->
                        setStartMs(startMs, newStart)
                        setEndMs(endMs, newEnd)
                    },
                )
                // fmt formats the current start and end positions, while the seconds in
                // parentheses come from selectedSec rather than from endMs minus startMs.
                Text(
                    "Selected ${fmt(getStartMs(startMs))} → ${fmt(getEndMs(endMs))}  (${selectedSec}s)",
                    color = good,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
