package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs
import kotlin.jvm.internal.Ref

/**
 * Pick the closest handle (start vs end) on drag start.
 * Stores 1 for the start handle and 2 for the end handle in [target].
 */
internal class TrimStripDragStartHandler(
    private val durationMs: Long,
    private val pointerScope: PointerInputScope,
    private val target: Ref.IntRef,
    private val curStart: State<Long>,
    private val curEnd: State<Long>,
) : (Offset) -> Unit {
    /**
     * Handle x positions scale the current times by the measured width, so a 10 s clip with start
     * at 2500 ms on a 400 px strip puts the start handle at 100 px.
     */
    override fun invoke(offset: Offset) {
        val startX = curStart.value.toFloat() / durationMs * pointerScope.size.width
        val endX = curEnd.value.toFloat() / durationMs * pointerScope.size.width
        // Ties go to the start handle, so when both handles sit at the same x the first drag moves
        // the start.
        target.element = if (abs(offset.x - startX) <= abs(offset.x - endX)) 1 else 2
    }
}
