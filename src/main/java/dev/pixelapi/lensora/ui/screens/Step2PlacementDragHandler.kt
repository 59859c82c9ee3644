/*
 * Turns one multi-touch gesture step into a new placement box and angle, and reports both through
 * callbacks instead of holding state itself.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.ui.geometry.Offset

// Pan moves the box in background pixels, pinch scales its width (height follows the matte aspect),
// and rotation is added to the current angle.
internal class Step2PlacementDragHandler(
    private val bbox: BoundingBox,
    private val scale: Float,
    private val bgW: Int,
    private val bgH: Int,
    private val maxW: Int,
    private val matteAspect: Float,
    private val angleDeg: Float,
    private val onBboxChange: (BoundingBox) -> Unit,
    private val onAngleChange: (Float) -> Unit,
) : Function4<Offset, Offset, Float, Float, Unit> {
    override fun invoke(
        centroid: Offset,
        pan: Offset,
        zoom: Float,
        rotate: Float,
    ) {
        // Dividing pan by scale converts screen pixels to background pixels; the clamp lets at
        // most half the box width hang off either edge, e.g. bgW 1000 and w 200 keep x in
        // -100..900.
        val newX = (bbox.x + (pan.x / scale).toInt()).coerceIn(
            -(bbox.w * 0.5f).toInt(),
            (bgW - bbox.w * 0.5f).toInt(),
        )
        val newY = (bbox.y + (pan.y / scale).toInt()).coerceIn(
            -(bbox.h * 0.5f).toInt(),
            (bgH - bbox.h * 0.5f).toInt(),
        )
        // Width never drops below 40 or exceeds maxW; the floor is applied first, so a maxW under
        // 40 still wins.
        val newW = (bbox.w * zoom).toInt().coerceAtLeast(40).coerceAtMost(maxW)
        // Height follows the matte aspect, e.g. aspect 0.5 and width 200 give height 400; a
        // non-positive aspect keeps the previous height.
        val newH = if (matteAspect > 0f) (newW / matteAspect).toInt() else bbox.h
        // The angle is clamped, not wrapped, so rotating past 180 stops there.
        val newAngle = (angleDeg + rotate).coerceIn(-180f, 180f)

        onBboxChange(BoundingBox(newX, newY, newW, newH))
        onAngleChange(newAngle)
    }
}
