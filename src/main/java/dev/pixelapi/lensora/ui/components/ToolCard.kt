/*
 * Draws animated tool icons and the two card layouts that show them. Each live icon composable
 * owns an infinite transition whose progress value is read inside a Canvas, so every frame redraws
 * the whole picture from that one number; two private DrawScope helpers supply shared shapes.
 * LiveToolIcon maps four tool id strings to animated icons and otherwise shows the tool's static
 * vector icon. HeroToolCard and CompactToolCard repeat that same four-id list to pick a size or
 * branch, so a new animated icon needs its id added in LiveToolIcon and in both card checks.
 */
package dev.pixelapi.lensora.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.pixelapi.lensora.tools.Tool
import dev.pixelapi.lensora.ui.theme.accent
import dev.pixelapi.lensora.ui.theme.amber
import dev.pixelapi.lensora.ui.theme.good
import dev.pixelapi.lensora.ui.theme.violet

/**
 * Draws a filled four-pointed star whose tips sit radius pixels above, right of, below and left of
 * (x, y). Each quadratic curve uses the centre as its control point, so the edges bow inward and
 * the points stay sharp. A radius of 0 draws nothing visible, which the studio icon relies on as
 * its fade reaches 0.
 */
private fun DrawScope.drawSparkle(x: Float, y: Float, radius: Float, color: Color) {
    drawPath(Path().apply {
        moveTo(x, y - radius)
        quadraticBezierTo(x, y, x + radius, y)
        quadraticBezierTo(x, y, x, y + radius)
        quadraticBezierTo(x, y, x - radius, y)
        quadraticBezierTo(x, y, x, y - radius)
        close()
    }, color, style = Fill)
}

@Composable
fun PortraitLiveIcon(modifier: Modifier = Modifier, isCompact: Boolean = false) {
    val transition = rememberInfiniteTransition(label = "portrait")
    // Runs 0 to 2 over 3000 ms and then jumps back to 0. The glow below takes progress % 1, so it
    // repeats twice per cycle, while the profile pulse uses the full 0..2 range.
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 2f,
        animationSpec = infiniteRepeatable(tween(3000, easing = LinearEasing), RepeatMode.Restart),
        label = "progress"
    )

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val cx = w / 2
        val cy = h / 2

        // Subtle ambient glow
        val glowIntensity = (1f - progress % 1f) * 0.3f
        // The circle's radius defaults to half the smaller canvas side while the gradient reaches
        // w * 0.6, so the edge of the circle stays faintly tinted. The glow intensity falls
        // linearly, for example progress 0.25 gives (1 - 0.25) * 0.3 = 0.225, then snaps back to
        // 0.3 at each whole number.
        drawCircle(
            brush = Brush.radialGradient(
                listOf(violet.copy(alpha = glowIntensity), Color.Transparent),
                center = Offset(cx, cy),
                radius = w * 0.6f
            )
        )

        // Progress never reaches 2, so the % 2 leaves it unchanged. The opacity is a triangle
        // wave: progress 0.5 and 1.5 both give 0.5, and progress 1 gives the peak of 1.
        val pulse = progress % 2f
        val opacity = if (pulse <= 1f) pulse else 2f - pulse
        
        // Stroke widths are in dp, so compact icons get thinner lines at any screen density.
        val strokeW = if (isCompact) 2.dp.toPx() else 3.dp.toPx()

        // 1. BACKGROUND HALF-PROFILE (Soft arc behind head)
        val bgPath = Path().apply {
            // An open arc for the shoulders, running from the lower left up to just below the
            // centre and back down to the lower right.
            moveTo(cx - w * 0.35f, cy + h * 0.4f)
            quadraticBezierTo(cx - w * 0.25f, cy + h * 0.05f, cx, cy + h * 0.08f)
            quadraticBezierTo(cx + w * 0.25f, cy + h * 0.05f, cx + w * 0.35f, cy + h * 0.4f)
        }
        // The alpha moves opposite to the profile: opacity 1 gives 0.4 and opacity 0 gives 1.0, so
        // the shoulders brighten while the face fades.
        drawPath(bgPath, accent.copy(alpha = 0.4f + (1f-opacity)*0.6f), style = Stroke(strokeW))

        // 2. MAIN HEAD OUTLINE
        drawCircle(
            color = accent,
            radius = w * 0.2f,
            center = Offset(cx, cy - h * 0.15f),
            style = Stroke(strokeW)
        )

        // 3. PROFILE REVEAL
        if (opacity > 0.1f) {
            // This block is skipped when opacity is 0.1 or less, near progress 0 and 2, which
            // avoids drawing nearly invisible strokes.
            val revealColor = violet.copy(alpha = opacity)
            
            // Forehead & Nose
            val revealPath = Path().apply {
                // A V from just below the head down to the nose tip at cy + 0.22h.
                moveTo(cx - w * 0.1f, cy + h * 0.08f)
                lineTo(cx, cy + h * 0.22f) // Nose tip
                lineTo(cx + w * 0.1f, cy + h * 0.08f)
            }
            drawPath(revealPath, revealColor, style = Stroke(strokeW))

            // Jawline & Lips (Crisp profile)
            val profilePath = Path().apply {
                // Starts at the nose tip where the V ends, so the filled diamond joins the stroked
                // lines without a gap.
                moveTo(cx, cy + h * 0.22f) 
                lineTo(cx - w * 0.03f, cy + h * 0.26f) // Lips
                lineTo(cx, cy + h * 0.38f) // Chin
                lineTo(cx + w * 0.03f, cy + h * 0.26f) // Jaw
                close()
            }
            drawPath(profilePath, revealColor, style = Fill) // Filled for crisp silhouette
        }

        // 4. ACCENT SPARKLE
        if (!isCompact) {
            // Only the full-size icon gets the sparkle in the upper right; at compact size it
            // would crowd the card corner.
            drawSparkle(cx + w * 0.3f, cy - h * 0.3f, w * 0.08f, accent)
        }
    }
}

/**
 * Draws a sun, a mountain ridge and, for the faded variant, two crack lines. Mountain x positions
 * are fractions of width, not offsets from cx, so the scene is identical for any split. Callers
 * draw it twice under different clips to show a before/after image.
 */
private fun DrawScope.drawScenery(
    width: Float, 
    cx: Float, 
    cy: Float, 
    h: Float, 
    strokeW: Float, 
    color: Color,
    isFaded: Boolean
) {
    // copy(alpha) replaces the colour's own alpha rather than multiplying it. The faded caller's
    // 0.3 alpha therefore becomes 0.2 for the sun only, while the ridge and cracks keep the colour
    // as passed.
    val alpha = if (isFaded) 0.2f else 0.4f
    val effectColor = color.copy(alpha = alpha)
    
    // Sun
    drawCircle(effectColor, width * 0.15f, Offset(cx + width * 0.15f, cy - h * 0.15f))
    
    // Mountains
    val sceneryPath = Path().apply {
        moveTo(width * 0.1f, h * 0.8f)
        lineTo(width * 0.45f, h * 0.35f)
        lineTo(width * 0.65f, h * 0.6f)
        lineTo(width * 0.8f, h * 0.45f)
        lineTo(width * 0.95f, h * 0.8f)
    }
    
    // The faded ridge is dashed with 10 px on and 10 px off. These are raw pixels, so the dashes
    // do not scale with density.
    drawPath(
        sceneryPath, 
        color, 
        style = Stroke(
            strokeW, 
            pathEffect = if (isFaded) PathEffect.dashPathEffect(floatArrayOf(10f, 10f)) else null
        )
    )

    // The crack lines are drawn only on the faded side, so they vanish as the slider uncovers the
    // restored side.
    if (isFaded) {
        drawLine(
            color, 
            Offset(width * 0.2f, h * 0.4f), 
            Offset(width * 0.3f, h * 0.45f), 
            strokeW
        )
        drawLine(
            color, 
            Offset(width * 0.7f, h * 0.7f), 
            Offset(width * 0.8f, h * 0.68f), 
            strokeW
        )
    }
}

@Composable
fun PhotoRestoreLiveIcon(modifier: Modifier = Modifier, isCompact: Boolean = false) {
    // Runs 0.1 to 0.9 and back over 2500 ms each way, so the slider sweeps back and forth and
    // never reaches either edge.
    val transition = rememberInfiniteTransition(label = "restore")
    val progress by transition.animateFloat(
        initialValue = 0.1f,
        targetValue = 0.9f,
        animationSpec = infiniteRepeatable(tween(2500, easing = LinearEasing), RepeatMode.Reverse),
        label = "progress"
    )

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val cx = w / 2
        val cy = h / 2
        // The split is in pixels. For example, w = 200 and progress 0.5 put it at x = 100.
        val split = w * progress
        val strokeW = if (isCompact) 2.dp.toPx() else 3.dp.toPx()
        
        val fadedColor = good.copy(alpha = 0.3f)

        // 1. DRAW FADED SIDE (Left)
        clipRect(0f, 0f, split, h) {
            // The whole scene is drawn, but the clip keeps only the part left of the split, so the
            // faded and restored halves meet exactly at the slider.
            drawScenery(w, cx, cy, h, strokeW, fadedColor, true)
        }

        // 2. DRAW COLORED/RESTORED SIDE (Right)
        clipRect(split, 0f, w, h) {
            // The same scene in the accent colour, clipped to the right of the split.
            drawScenery(w, cx, cy, h, strokeW, accent, false)
        }

        // RESTORE LINE (The "Comparison" slider)
        drawLine(
            color = Color.White,
            start = Offset(split, h * 0.1f),
            end = Offset(split, h * 0.9f),
            strokeWidth = strokeW * 1.2f
        )
        // A handle knob three stroke widths in radius on the slider, drawn last so it sits above
        // both halves.
        drawCircle(Color.White, radius = strokeW * 3f, center = Offset(split, cy))
    }
}

@Composable
fun BackgroundRemoveLiveIcon(modifier: Modifier = Modifier, isCompact: Boolean = false) {
    val transition = rememberInfiniteTransition(label = "bg_remove")
    // Runs 0 to 1 over 2800 ms and restarts, so the cut line sweeps left to right and then jumps
    // back.
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2800, easing = LinearEasing), RepeatMode.Restart),
        label = "progress"
    )

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val cx = w / 2
        val cy = h / 2
        val split = w * progress
        val strokeW = if (isCompact) 2.dp.toPx() else 3.dp.toPx()
        
        // The opaque backdrop that the sweep reveals as removed.
        val backdrop = Color(0xFF5A3E7E)

        // 1. DRAW CHECKERED BACKGROUND (Transparency effect)
        val cellSize = if (isCompact) 6f else 10f
        // The ranges are inclusive and end one cell past the canvas, so the last partial cell at
        // the right and bottom is always covered. For example, w = 90 and cellSize 10 give columns
        // 0..10. Cell sizes are raw pixels. Only cells where x + y is even are filled, which
        // produces the checker pattern.
        for (x in 0..(w / cellSize).toInt() + 1) {
            for (y in 0..(h / cellSize).toInt() + 1) {
                if ((x + y) % 2 == 0) {
                    drawRect(
                        color = Color(0x1FFFFFFF),
                        topLeft = Offset(x * cellSize, y * cellSize),
                        size = Size(cellSize, cellSize)
                    )
                }
            }
        }

        // 2. DRAW BACKGROUND (Right of the cut line - not yet removed)
        clipRect(split, 0f, w, h) {
            // The rounded rect covers the full canvas, but the clip leaves only the part right of
            // the split. As the split moves right, the backdrop shrinks and the checkerboard shows
            // through from the left.
            drawRoundRect(
                color = backdrop,
                topLeft = Offset(0f, 0f),
                size = size,
                cornerRadius = CornerRadius(8f, 8f)
            )
        }

        // 3. DRAW SUBJECT
        val subjectPath = Path().apply {
            // A rounded trapezoid subject, wide at the bottom (±0.15w) and narrowing at the top
            // (±0.1w).
            moveTo(cx - w * 0.15f, cy + h * 0.35f)
            quadraticBezierTo(cx - w * 0.2f, cy - h * 0.1f, cx - w * 0.1f, cy - h * 0.25f)
            lineTo(cx + w * 0.1f, cy - h * 0.25f)
            quadraticBezierTo(cx + w * 0.2f, cy - h * 0.1f, cx + w * 0.15f, cy + h * 0.35f)
            close()
        }
        // The translucent fill is drawn first and the white outline over it, so the outline stays
        // crisp above both the checkerboard and the backdrop.
        drawPath(subjectPath, Color.White.copy(alpha = 0.25f))
        drawPath(subjectPath, Color.White, style = Stroke(strokeW))

        // 4. CUTTING PROGRESS INDICATOR
        drawLine(
            color = amber,
            start = Offset(split, 0f),
            end = Offset(split, h),
            strokeWidth = strokeW * 1.5f
        )
    }
}

@Composable
fun MagicEraserLiveIcon(modifier: Modifier = Modifier, isCompact: Boolean = false) {
    val transition = rememberInfiniteTransition(label = "eraser")
    // Runs 0 to 1 over 3200 ms and restarts. The branches below split this cycle into travel,
    // rest, vanish and idle phases.
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(3200, easing = LinearEasing), RepeatMode.Restart),
        label = "progress"
    )

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val cx = w / 2
        val cy = h / 2
        val strokeW = if (isCompact) 2.dp.toPx() else 3.dp.toPx()
        
        val white = Color.White.copy(alpha = 0.3f)
        val pink = Color(0xFFFF6E9C)

        // 1. SCENERY (Faded out)
        drawLine(white, Offset(w * 0.1f, cy + h * 0.2f), Offset(w * 0.9f, cy + h * 0.2f), strokeW) // Water
        // The faded background scene stays fixed while the object and wand animate on top.
        drawRect(
            color = white,
            topLeft = Offset(w * 0.2f, cy - h * 0.1f),
            size = Size(w * 0.25f, h * 0.3f),
            style = Stroke(strokeW)
        ) // Person

        // 2. INTERACTION LOGIC
        val targetX = cx + w * 0.2f
        // The object's centre, which is also where the wand stops and where the flash is drawn.
        val targetY = cy - h * 0.05f
        val p = progress

        // The defaults apply to the rest phase: full flash and a fully visible object. Other
        // branches override them.
        var flashAlpha = 0.7f
        var objectAlpha = 1f
        // These vals are assigned exactly once in each branch, which Kotlin checks before they are
        // read.
        val wandPos: Offset
        val wandAlpha: Float

        // At p = 0.2, t = 0.5, so the wand is halfway from the upper-left start to the target and
        // the flash is at 0.35.
        if (p < 0.4f) {
            // Wand travels to the object
            val t = p / 0.4f
            val startX = cx - w * 0.3f
            val startY = cy - h * 0.3f
            // Linear interpolation between the start point and the target by t.
            wandPos = Offset(startX + (targetX - startX) * t, startY + (targetY - startY) * t)
            flashAlpha = 0.7f * t
            wandAlpha = objectAlpha
        } else if (p < 0.6f) {
            // Wand rests on the object
            wandPos = Offset(targetX, targetY)
            wandAlpha = objectAlpha
        } else if (p < 0.8f) {
            // Object vanishes (Progress 0.6 -> 0.8)
            objectAlpha = 1f - (p - 0.6f) / 0.2f
            // At p = 0.7, objectAlpha = 1 - 0.1 / 0.2 = 0.5, and the flash (0.35) and wand fade in
            // step with the object.
            wandPos = Offset(targetX, targetY)
            flashAlpha = 0.7f * objectAlpha
            wandAlpha = objectAlpha
        } else {
            // In the final 20 % everything is hidden. The wand is placed back at its start so the
            // next cycle begins from there.
            wandPos = Offset(cx - w * 0.3f, cy - h * 0.3f)
            objectAlpha = 0f
            flashAlpha = 0f
            wandAlpha = 0f
        }

        // 3. DRAW THE OBJECT BEING ERASED
        if (objectAlpha > 0f) {
            // A pink ring around the target whose alpha follows objectAlpha.
            drawCircle(pink.copy(alpha = objectAlpha), w * 0.1f, Offset(targetX, targetY), style = Stroke(strokeW))
            // Half the ring radius, so the diagonal slash stays inside the ring.
            val half = w * 0.1f * 0.5f
            drawLine(
                pink.copy(alpha = objectAlpha), 
                Offset(targetX - half, targetY - half), 
                Offset(targetX + half, targetY + half), 
                strokeW
            )
        }

        // 4. MAGIC FLASH
        if (flashAlpha > 0f) {
            // The flash is 1.3 times the object radius. copy replaces the 0x66 alpha of the base
            // colour with flashAlpha.
            drawCircle(Color(0x669B6EFF).copy(alpha = flashAlpha), w * 0.1f * 1.3f, Offset(targetX, targetY))
        }

        // 5. WAND TIP
        if (wandAlpha > 0f) {
            // A solid tip plus a half-alpha halo ring at twice its radius, both fading with
            // wandAlpha.
            drawCircle(Color.White.copy(alpha = wandAlpha), strokeW * 2f, wandPos)
            drawCircle(violet.copy(alpha = wandAlpha * 0.5f), strokeW * 4f, wandPos, style=Stroke(strokeW))
        }
    }
}

@Composable
fun ImageStudioLiveIcon(modifier: Modifier = Modifier, isCompact: Boolean = false) {
    val transition = rememberInfiniteTransition(label = "studio")
    // Runs 0 to 1 over 3500 ms and restarts, split into typing, sparkle and reveal phases by p.
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(3500, easing = LinearEasing), RepeatMode.Restart),
        label = "progress"
    )

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val cx = w / 2
        val cy = h / 2
        val strokeW = if (isCompact) 2.dp.toPx() else 3.dp.toPx()
        
        // Animation Phases
        val p = progress
        
        // Phase 1: INPUT PROMPT (0.0 - 0.4)
        if (p < 0.4f) {
            // The cursor toggles every 0.1 of progress (350 ms): it shows for p in 0..0.1, hides
            // for 0.1..0.2, and so on.
            val showCursor = (p * 10).toInt() % 2 == 0
            // The typed line grows to half the width by p = 0.4.
            val typingWidth = (w * 0.5f) * (p / 0.4f)
            
            drawLine(Color.White, Offset(w * 0.2f, cy - h * 0.1f), Offset(w * 0.2f + typingWidth, cy - h * 0.1f), strokeW)
            if (showCursor) {
                // The cursor x is 0.25w plus the typed width, while the line starts at 0.2w, so
                // the cursor stays 0.05w ahead of the line's end.
                drawLine(amber, Offset(w * 0.25f + typingWidth, cy - h * 0.18f), Offset(w * 0.25f + typingWidth, cy - h * 0.02f), strokeW * 0.8f)
            }
        } 
        // Phase 2: GENERATION SPARKLES (0.4 - 0.5)
        else if (p < 0.5f) {
            // This phase maps p 0.4..0.5 to 0..1. At p = 0.45 the sparkles are 0.2w from the
            // centre in each direction at alpha 0.5.
            val sparkleProgress = (p - 0.4f) / 0.1f
            val spread = w * 0.4f * sparkleProgress
            val alpha = 1f - sparkleProgress
            
            // Four corners of sparkles
            drawSparkle(cx - spread, cy - spread, w * 0.05f, amber.copy(alpha = alpha))
            // The four sparkles move diagonally outward together with matching alpha.
            drawSparkle(cx + spread, cy - spread, w * 0.05f, amber.copy(alpha = alpha))
            drawSparkle(cx - spread, cy + spread, w * 0.05f, amber.copy(alpha = alpha))
            drawSparkle(cx + spread, cy + spread, w * 0.05f, amber.copy(alpha = alpha))
        }
        // Phase 3: IMAGE REVEAL (0.5 - 1.0), fading out after 0.9
        else {
            // Full strength until p = 0.9, then a linear fade. At p = 0.95 it gives 0.5.
            val fade = if (p > 0.9f) 1f - (p - 0.9f) / 0.1f else 1f
            
            // Filled shape in the upper half
            drawPath(Path().apply {
                // A closed crescent-like shape above the centre, filled in amber.
                moveTo(cx - w*0.1f, cy - h*0.2f)
                quadraticBezierTo(cx, cy - h*0.25f, cx + w*0.1f, cy - h*0.15f)
                quadraticBezierTo(cx + w*0.02f, cy - h*0.12f, cx - w*0.05f, cy - h*0.15f)
                close()
            }, amber.copy(alpha = fade), style = Fill)

            // Landscape line
            drawPath(Path().apply {
                // An open ridge line across the lower half, stroked rather than filled.
                moveTo(w*0.15f, cy + h*0.3f)
                lineTo(cx - w*0.05f, cy - h*0.02f)
                lineTo(cx + w*0.1f, cy + h*0.15f)
                lineTo(cx + w*0.25f, cy + h*0.05f)
                lineTo(w*0.85f, cy + h*0.3f)
            }, Color(0xFFFF6E9C).copy(alpha = fade), style = Stroke(strokeW))

            // Sparkles around the image
            drawSparkle(cx + w * 0.2f, cy - h * 0.18f, w * 0.06f * fade, Color.White.copy(alpha=fade))
            // Both sparkles scale their radius and alpha by fade, so they shrink to nothing as the
            // cycle restarts.
            drawSparkle(cx - w * 0.25f, cy + h * 0.05f, w * 0.04f * fade, Color.White.copy(alpha=fade))
        }
    }
}

@Composable
fun LiveToolIcon(toolId: String, tool: Tool, modifier: Modifier = Modifier, isCompact: Boolean = false) {
    // Matches on the id string alone. Any id outside these four falls through to the tool's vector
    // icon.
    when (toolId) {
        "photo-restore" -> PhotoRestoreLiveIcon(modifier, isCompact)
        "remove-background" -> BackgroundRemoveLiveIcon(modifier, isCompact)
        "remove-object" -> MagicEraserLiveIcon(modifier, isCompact)
        "portrait" -> PortraitLiveIcon(modifier, isCompact)
        else -> {
            if (isCompact) {
                // Compact fallback tinted with the first gradient colour. first() throws if the
                // gradient list is empty.
                Icon(tool.icon, null, modifier = modifier.size(26.dp), tint = tool.gradient.first())
            } else {
                // The full-size fallback uses a fixed half-transparent white tint instead of the
                // gradient.
                Icon(tool.icon, null, modifier = modifier.size(72.dp), tint = Color(0x80FFFFFF))
            }
        }
    }
}

@Composable
fun HeroToolCard(tool: Tool, onClick: () -> Unit) {
    // The shadow comes before clip so it is drawn outside the rounded shape. The click sits after
    // clip so its ripple stays inside the corners. Padding is last, so the whole card, padding
    // included, is clickable.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(140.dp)
            .shadow(8.dp, RoundedCornerShape(22.dp))
            .clip(RoundedCornerShape(22.dp))
            .background(Brush.linearGradient(tool.gradient))
            .clickable(onClick = onClick)
            .padding(20.dp)
    ) {
        // The text column is anchored at the left while the icon is anchored at the right of the
        // same Box.
        Column(modifier = Modifier.align(Alignment.CenterStart), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(tool.title, color = Color(0xFF03142A), fontSize = 22.sp, fontWeight = FontWeight.Black)
            // The tagline is limited to 65 % of the width so it does not run under the icon at the
            // right edge.
            Text(
                text = tool.tagline, 
                color = Color(0xCC03142A), 
                fontSize = 13.sp, 
                fontWeight = FontWeight.Medium, 
                modifier = Modifier.fillMaxWidth(0.65f)
            )
        }
        // Animated icons get 90 dp and others 72 dp. The id list here must match the one in
        // LiveToolIcon.
        LiveToolIcon(
            tool.id,
            tool,
            modifier = Modifier.align(Alignment.CenterEnd).size(if (tool.id == "photo-restore" || tool.id == "remove-background" || tool.id == "remove-object" || tool.id == "portrait") 90.dp else 72.dp),
            isCompact = false
        )
    }
}

@Composable
fun CompactToolCard(tool: Tool, onClick: () -> Unit) {
    // aspectRatio(1f) makes the card square, with its width set by the parent layout.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .shadow(4.dp, RoundedCornerShape(20.dp))
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xFF0F172A))
            .border(BorderStroke(1.dp, Brush.linearGradient(listOf(tool.gradient.first().copy(alpha = 0.4f), tool.gradient.last().copy(alpha = 0.1f)))), RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(14.dp)
    ) {
        // SpaceBetween keeps the title block at the top and pushes the PRO badge to the bottom.
        // Without a badge, only the top block is laid out.
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.SpaceBetween) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = tool.title, 
                    color = Color.White, 
                    fontSize = 15.sp, 
                    fontWeight = FontWeight.Bold, 
                    maxLines = 1
                )
                Text(
                    text = tool.tagline,
                    color = Color(0xFF94A3B8),
                    fontSize = 10.sp,
                    lineHeight = 12.sp,
                    maxLines = 2,
                    modifier = Modifier.fillMaxWidth(0.8f)
                )
            }
            // The badge is shown only for tools flagged as pro.
            if (tool.pro) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0x22FFC76E))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    Text("PRO", color = Color(0xFFFFC76E), fontSize = 8.sp, fontWeight = FontWeight.Black)
                }
            }
        }
        
        // Tool icon in the bottom-end corner
        Box(modifier = Modifier
            .align(Alignment.BottomEnd)
            .offset(4.dp, 4.dp)
            .size(76.dp)
        ) {
            // The same four ids as LiveToolIcon, so that function's fallback branch is never
            // reached from here. Static icons get their own glow and a smaller 28 dp size instead.
            if (tool.id == "photo-restore" || tool.id == "remove-background" || tool.id == "remove-object" || tool.id == "portrait") {
                LiveToolIcon(tool.id, tool, modifier = Modifier.fillMaxSize(), isCompact = true)
            } else {
                // Static icon
                Box(
                    modifier = Modifier.fillMaxSize().padding(8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Decorative glow behind icon
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                Brush.radialGradient(
                                    listOf(tool.gradient.first().copy(alpha = 0.25f), Color.Transparent),
                                    radius = 100f
                                )
                            )
                    )
                    Icon(
                        tool.icon, 
                        null, 
                        modifier = Modifier.size(28.dp), 
                        tint = tool.gradient.first()
                    )
                }
            }
        }
    }
}
