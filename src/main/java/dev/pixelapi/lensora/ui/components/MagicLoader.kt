/*
 * Shows an animated loading indicator: three coloured dots orbit a centre point above a bold
 * progress line and a hint line that changes over time. An infinite transition sweeps an angle
 * from 0 to 360 every 2.4 seconds, and the Canvas reads it to place the dots. A coroutine launched
 * once advances the hint index every 1.8 seconds, and each change recomposes the lower Text.
 */
package dev.pixelapi.lensora.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.pixelapi.lensora.ui.theme.accent
import dev.pixelapi.lensora.ui.theme.hot
import dev.pixelapi.lensora.ui.theme.violet
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun MagicLoader(progressText: String, modifier: Modifier = Modifier) {
    val infinite = rememberInfiniteTransition(label = "loader")
    // Restart with linear easing jumps from 360 back to 0, which is the same angle, so the spin
    // has no visible seam.
    val rot by infinite.animateFloat(
        0f, 360f,
        animationSpec = infiniteRepeatable(tween(2400, easing = LinearEasing), RepeatMode.Restart),
        label = "rot",
    )
    val tips = remember {
        listOf("Polishing the pixels…", "Adding a little bit of magic…", "Composing your result…", "Almost there — final touches…")
    }
    var tipIndex by remember { mutableStateOf(0) }
    // Keyed on Unit, so the loop starts once on entering composition and is cancelled on leaving
    // it; a new progressText does not restart it.
    LaunchedEffect(Unit) {
        delay(1800)
        // Modulo wraps the index, e.g. with 4 tips it runs 0,1,2,3,0…, so tips[tipIndex] stays in
        // range.
        while (true) { tipIndex = (tipIndex + 1) % tips.size; delay(1800) }
    }
    Column(modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Canvas(Modifier.size(96.dp)) {
            val cx = size.width / 2f; val cy = size.height / 2f
            // At density 1 the 96dp canvas is 96px, giving an orbit radius of about 36.9 and a dot
            // unit of 12.
            val r = size.minDimension / 2.6f; val dot = size.minDimension / 8f
            val dots = listOf(accent, violet, hot)
            // Adding k*120 spaces the three dots evenly; at rot=30 they sit at 30, 150 and 270
            // degrees.
            for (k in 0..2) {
                // Degrees to radians, computed in float precision
                val a = ((rot + k * 120f) * 0.017453292f).toDouble()
                val x = cx + cos(a).toFloat() * r; val y = cy + sin(a).toFloat() * r
                // The gradient fades out at 2.2 dot units, but the circle stops at 1.8, so the
                // glow's rim keeps about 18% of its colour.
                drawCircle(brush = Brush.radialGradient(listOf(dots[k], dots[k].copy(alpha = 0f)), center = Offset(x, y), radius = dot * 2.2f), radius = dot * 1.8f, center = Offset(x, y))
                // The solid core is drawn after the glow so it paints on top of it.
                drawCircle(color = dots[k], radius = dot * 0.55f, center = Offset(x, y))
            }
        }
        Text(progressText, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color(0xFFEAF0FF))
        Text(tips[tipIndex], fontSize = 13.sp, color = Color(0xFFA9B7D6))
    }
}
