/*
 * Renders the third form step: a horizontally scrolling row of resolution buttons and, under it, a
 * credit estimate for the chosen tier. Tiers come from cfg when available, else from a built-in
 * list of four. A click writes its tier into resolution, which recomposes the row so that tier
 * gets filled colours and the estimate updates. The caller supplies effectiveSec, which is only
 * shown in the estimate text.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.pixelapi.lensora.network.PixelApi

/** 3. Resolution chips; the selected one is filled, with its credit cost shown below. */
@Composable
internal fun ColumnScope.ResolutionSection(
    cfg: PixelApi.VfxConfig?,
    resolution: MutableState<String>,
    effectiveSec: Int,
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("3. Resolution", fontWeight = FontWeight.SemiBold)
        // Falls back to "480p", "720p", "1080p" and "4k" when cfg, or its resolutions list, is
        // null.
        val resolutions = cfg?.resolutions ?: listOf("480p", "720p", "1080p", "4k")
        // Scrolling lets the row hold more tiers than fit the screen width.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (tier in resolutions) {
                // Selection is plain string equality, so if resolution.value matches no tier,
                // every button stays outlined.
                val selected = tier == resolution.value
                OutlinedButton(
                    onClick = { resolution.value = tier },
                    colors =
                        if (selected) ButtonDefaults.buttonColors()
                        else ButtonDefaults.outlinedButtonColors(),
                ) {
                    // Labels are uppercased, e.g. "720p" shows as "720P".
                    Text(tier.uppercase())
                }
            }
        }
        // Shown only when cfg, its costPerRes map and an entry for the selected tier all exist;
        // otherwise the line is omitted.
        cfg?.costPerRes?.get(resolution.value)?.let { cost ->
            val tier = if (resolution.value == "4k") "4K" else resolution.value
            Text(
                "≈ $cost credits for ${effectiveSec}s at $tier",
                fontSize = 12.sp,
                color = Color(0xFF94A3B8),
            )
        }
    }
}
