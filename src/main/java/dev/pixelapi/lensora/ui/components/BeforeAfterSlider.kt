/*
 * Shows a before/after comparison of two images with a movable vertical divider: the "before"
 * image fills the box, and everything right of the divider shows the "after" image over a
 * checkerboard. The single state value sliderX is a fraction of the width. The drag and tap
 * handlers write it, and the Canvas reads it to place the clip edge, the line and the knob, so
 * each change redraws the frame. Both images are stretched to the measured box, and fixed labels
 * sit in the top corners.
 */
package dev.pixelapi.lensora.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun BeforeAfterSlider(
    before: ImageBitmap,
    after: ImageBitmap,
    modifier: Modifier = Modifier,
) {
    // Starts at the middle; remember keeps it across recompositions only, so it resets when the
    // composable leaves the composition.
    var sliderX by remember { mutableStateOf(0.5f) }
    // Only the before image sets the shape: 1200x800 gives 1.5, so the box is 1.5 times wider than
    // tall, and the after image is stretched to the same box.
    val aspectRatio = before.width.toFloat() / before.height

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(aspectRatio)
            .clip(RoundedCornerShape(18.dp))
            .background(Color.Black)
    ) {
        // Sizes are in pixels and are read after aspectRatio has shaped the box, so w and h below
        // match the area the Canvas fills.
        val w = constraints.maxWidth.toFloat()
        val h = constraints.maxHeight.toFloat()

        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(w) {
                    // Both gesture handlers clamp to 0.05..0.95 so the handle stays at least 5% in
                    // from either edge. Dividing by the measured width w gives a fraction, e.g. x
                    // = 270 on a 300 px box gives 0.9. Both are keyed on w, so a new width restarts
                    // them with it.
                    detectHorizontalDragGestures { change, _ ->
                        sliderX = (change.position.x / w).coerceIn(0.05f, 0.95f)
                    }
                }
                .pointerInput(w) {
                    detectTapGestures { offset ->
                        sliderX = (offset.x / w).coerceIn(0.05f, 0.95f)
                    }
                }
        ) {
            drawImage(before, dstSize = IntSize(w.toInt(), h.toInt()))
            // For example, w = 300 and sliderX = 0.5 put the edge at 150, so after covers 150 to
            // 300.
            val clipX = w * sliderX
            // Right of the divider: checkerboard backdrop with the "after" image on top
            clipRect(clipX, 0f, w, h, ClipOp.Intersect) {
                val checker = Color(0xFFEAF0FF)
                val checkerAlt = Color(0xFFC6CFE5)
                // Cell size is in raw pixels, not dp, so squares look smaller on denser screens.
                val cell = 24f
                var y = 0f
                var yIndex = 0
                // The grid starts at the origin rather than at clipX, so the pattern stays fixed
                // while the divider moves; cells left of clipX or past w and h are cut off by the
                // clip.
                while (y < h) {
                    var x = 0f
                    var xIndex = 0
                    while (x < w) {
                        // Row plus column parity alternates shades: (0,0) takes the first, while
                        // (0,1) and (1,0) take the second.
                        drawRect(
                            color = if ((yIndex + xIndex) % 2 == 0) checker else checkerAlt,
                            topLeft = Offset(x, y),
                            size = Size(cell, cell),
                        )
                        x += cell
                        xIndex++
                    }
                    y += cell
                    yIndex++
                }
                // Drawn after the checkerboard so it lies on top, with the squares showing only
                // through transparent pixels.
                drawImage(after, dstSize = IntSize(w.toInt(), h.toInt()))
            }
            // Outside the clip, so the 4 px line spans the full height, centred on the clip edge.
            drawLine(
                color = Color.White,
                start = Offset(w * sliderX, 0f),
                end = Offset(w * sliderX, h),
                strokeWidth = 4f
            )
            drawCircle(
                color = Color.White,
                radius = 22f,
                center = Offset(w * sliderX, h / 2f)
            )
            // Painted over the 22 px white disc, leaving an 8 px white ring; swapping the two
            // calls would hide the dark centre.
            drawCircle(
                color = Color(0xFF03142A),
                radius = 14f,
                center = Offset(w * sliderX, h / 2f)
            )
        }

        // Declared after the Canvas so it draws above it; the outer padding insets the pill from
        // the corner, and the inner padding spaces the text within it.
        Text(
            text = "BEFORE",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(12.dp)
                .background(Color(0xCC03142A), shape = RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp)
        )
        // Pinned top-right regardless of sliderX, so it stays put as the divider moves.
        Text(
            text = "AFTER",
            color = Color(0xFF03142A),
            fontSize = 11.sp,
            fontWeight = FontWeight.Black,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(12.dp)
                .background(Color(0xCC6EE7FF), shape = RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp)
        )
    }
}
