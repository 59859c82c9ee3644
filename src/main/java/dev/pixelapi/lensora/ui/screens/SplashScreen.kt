/*
 * Shows the app name pulsing in size over a dark radial gradient, with a coloured bar and a
 * tagline beneath it, then calls onDone after 1400 ms. One infinite transition drives the pulse,
 * and a one-time effect drives the timer. Nothing else on screen depends on either.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.pixelapi.lensora.ui.theme.accent
import dev.pixelapi.lensora.ui.theme.hot
import dev.pixelapi.lensora.ui.theme.ink
import dev.pixelapi.lensora.ui.theme.violet

import kotlinx.coroutines.delay

@Composable
fun SplashScreen(onDone: () -> Unit) {
    val infinite = rememberInfiniteTransition(label = "pulse")
    // Scale moves from 0.92 to 1.06 over 1200 ms, then back again because of Reverse, so one full
    // cycle lasts 2400 ms. By the 1400 ms exit the title has grown once and spent 200 ms
    // shrinking.
    val scale by infinite.animateFloat(
        initialValue = 0.92f,
        targetValue = 1.06f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulse-anim",
    )
    // Keyed on Unit, so recomposition does not restart the timer. If the screen leaves composition
    // before 1400 ms, the coroutine is cancelled and onDone is not called.
    LaunchedEffect(Unit) {
        delay(1400)
        onDone()
    }
    // The gradient centre (540, 600) and radius 900 are in pixels, not dp, so where the glow falls
    // varies with screen size and density.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    colors = listOf(Color(0xFF1A2540), ink),
                    center = Offset(540f, 600f),
                    radius = 900f,
                )
            ),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = "LENSORA",
                modifier = Modifier.scale(scale),
                color = Color.White,
                fontSize = 56.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 8.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(12.dp))
            // The thin bar's gradient spreads accent, violet and hot evenly across its 120 dp
            // width.
            Box(
                modifier = Modifier
                    .height(3.dp)
                    .width(120.dp)
                    .background(
                        Brush.horizontalGradient(
                            colors = listOf(accent, violet, hot),
                        )
                    )
            )
            Spacer(Modifier.height(20.dp))
            Text(
                text = "AI photo magic — half the price of the rest",
                color = Color(0xFFA9B7D6),
                fontSize = 14.sp,
            )
        }
    }
}
