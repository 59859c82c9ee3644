/*
 * Shows a full-screen intro for one tool described by a ToolIntroDef: a header with the tool's
 * emoji, title and tagline, one IntroPanel at a time drawn by PanelCard, a row of progress dots,
 * and buttons at the bottom. Two pieces of state drive it. panelIdx picks the shown panel and the
 * highlighted dot, and autoAdvance lets a LaunchedEffect step panelIdx forward on a timer. A tap
 * anywhere on the backdrop turns the timer off and steps once. Skip and Got it both record the
 * tool as seen through IntroPrefs before calling their own callback, while the video button hands
 * a URL from youTubeUrlForTool to openYouTube.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircleFilled
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.pixelapi.lensora.intro.IntroPanel
import dev.pixelapi.lensora.intro.IntroPrefs
import dev.pixelapi.lensora.intro.ToolIntroDef
import dev.pixelapi.lensora.intro.openYouTube
import dev.pixelapi.lensora.intro.youTubeUrlForTool
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Per-tool cinematic intro.
 *
 * Full-screen experience: dark gradient backdrop, large emoji hero, animated
 * text panels cycled with auto-advance + tap-to-advance, progress dots,
 * two CTAs:
 *   • Watch tutorial on YouTube
 *   • Got it (mark seen → onDone)
 */
@Composable
fun ToolIntroScreen(
    def: ToolIntroDef,
    onDone: () -> Unit,
    onSkip: () -> Unit,    // user wants to skip this one forever
) {
    // The context is captured once here and reused by the click lambdas for IntroPrefs.markSeen
    // and openYouTube.
    val ctx = LocalContext.current
    // This scope belongs to the composition. onDone and onSkip run only after markSeen returns, so
    // removing this screen never cancels the write.
    val scope = rememberCoroutineScope()
    // Index into def.panels of the panel on screen. It starts at the first panel and, in this
    // code, only ever moves forward one step at a time.
    var panelIdx by remember { mutableStateOf(0) }
    // Once a tap sets this to false, nothing here sets it back, so the timer stays off for the
    // rest of this screen's life.
    var autoAdvance by remember { mutableStateOf(true) }

    // Auto-advance every 2.4 s; tap-to-advance immediately stops auto.
    LaunchedEffect(panelIdx, autoAdvance) {
        // panelIdx and autoAdvance are the effect's keys, so each change cancels the running delay
        // and starts a fresh one, and every panel gets a full 2400 ms from the moment it appears.
        // With three panels, index 0 becomes 1 at 2.4 s, then 2 at 4.8 s, where the check below
        // stops it.
        if (!autoAdvance) return@LaunchedEffect
        // Stops on the last panel. With one panel, size - 1 is 0, so the timer never runs.
        if (panelIdx >= def.panels.size - 1) return@LaunchedEffect
        delay(2400)
        // The cap keeps the index inside the list, even though the check above already stops at
        // the last panel.
        panelIdx = (panelIdx + 1).coerceAtMost(def.panels.size - 1)
    }

    val gradient = Brush.verticalGradient(
        listOf(Color(0xFF0F172A), Color(0xFF1E293B), Color(0xFF0F172A)),
    )

    // The backdrop itself is the tap target. indication = null drops the ripple, and taps on the
    // buttons drawn above it go to those buttons instead of this handler.
    Box(
        Modifier
            .fillMaxSize()
            .background(gradient)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) {
                // Turning auto off here also cancels any pending timer step, since autoAdvance is
                // a key of the LaunchedEffect above.
                autoAdvance = false
                // On the last panel a tap only stops the timer; the screen closes only through the
                // buttons.
                if (panelIdx < def.panels.size - 1) panelIdx++
            },
    ) {
        // ── Top: skip button ─────────────────────────────────────────────────
        TextButton(
            onClick = { scope.launch { IntroPrefs.markSeen(ctx, def.toolId); onSkip() } },
            modifier = Modifier.align(Alignment.TopEnd).padding(16.dp),
        ) { Text("Skip", color = Color(0xFFA8A2BB)) }

        // ── Hero block ───────────────────────────────────────────────────────
        Column(
            Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This header comes from def and stays fixed while only the panel card below animates.
            Text(def.emoji, fontSize = 64.sp)
            Spacer(Modifier.height(10.dp))
            Text(
                def.title,
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                def.tagline,
                color = Color(0xFFCBD5E1),
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(36.dp))

            // The transition runs whenever panelIdx changes. forward is true when the new index is
            // larger, so the new card enters from the right (offset +width) and the old one leaves
            // to the left; a smaller index would mirror that. Both slide and fade take 380 ms.
            AnimatedContent(
                targetState = panelIdx,
                label = "intro-panel",
                transitionSpec = {
                    val forward = targetState > initialState
                    (slideInHorizontally(animationSpec = tween(380)) { if (forward) it else -it } +
                        fadeIn(animationSpec = tween(380))) togetherWith
                        (slideOutHorizontally(animationSpec = tween(380)) { if (forward) -it else it } +
                            fadeOut(animationSpec = tween(380)))
                },
            ) { idx ->
                PanelCard(def.panels[idx])
            }

            Spacer(Modifier.height(28.dp))

            // Progress dots
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // There is one dot per panel. The dot at panelIdx is drawn 24 dp wide and the rest
                // 6 dp wide, and the 3 dp corner radius, half the 6 dp height, rounds them into a
                // pill and circles.
                for (i in def.panels.indices) {
                    val active = i == panelIdx
                    Box(
                        Modifier
                            .height(6.dp)
                            .width(if (active) 24.dp else 6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(
                                if (active) Color(0xFF8B5CF6) else Color(0xFF334155),
                            ),
                    )
                }
            }
        }

        // ── Bottom CTA stack ─────────────────────────────────────────────────
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // YouTube CTA — replaces itself with a "subscribe to channel"
            // entry when no per-tool video is set yet. The chosen URL is
            // returned by [youTubeUrlForTool].
            OutlinedButton(
                onClick = { openYouTube(ctx, youTubeUrlForTool(def)) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFCBD5E1)),
            ) {
                Icon(
                    Icons.Default.PlayCircleFilled,
                    contentDescription = null,
                    Modifier.size(20.dp),
                    tint = Color(0xFFEF4444),
                )
                Spacer(Modifier.width(8.dp))
                // The label is chosen only from tutorialYouTubeId, separately from the URL that
                // youTubeUrlForTool returns for the click.
                Text(
                    if (def.tutorialYouTubeId != null) "Watch tutorial on YouTube"
                    else "Subscribe to Quillbyte on YouTube",
                )
            }
            Spacer(Modifier.height(12.dp))
            // Got it and Skip write the same seen flag for def.toolId. Only the callback that
            // follows differs, so the caller decides what each one leads to.
            Button(
                onClick = {
                    scope.launch {
                        IntroPrefs.markSeen(ctx, def.toolId)
                        onDone()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF8B5CF6)),
            ) {
                Text(
                    "Got it",
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Draws one IntroPanel as a rounded card with its emoji, a bold heading and the body text, all
 * centered. The 200 dp minimum height keeps short panels from shrinking the card as
 * AnimatedContent swaps them, while longer text can still make it taller. The 0.7 alpha lets the
 * backdrop gradient show through the card.
 */
@Composable
private fun PanelCard(panel: IntroPanel) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 200.dp),
        shape = RoundedCornerShape(20.dp),
        color = Color(0xFF1E293B).copy(alpha = 0.7f),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(panel.emoji, fontSize = 48.sp)
            Spacer(Modifier.height(14.dp))
            Text(
                panel.heading,
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                panel.body,
                color = Color(0xFFCBD5E1),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
