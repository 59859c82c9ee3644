/*
 * Converts each drag event on the trim strip into new start and end times for the current change
 * callback. The moved handle comes from target, set at drag start by TrimStripDragStartHandler: 1
 * moves start, anything else moves end.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Drag handler. Moves the handle picked on drag start, keeps the
 * selection at least [minWindowMs] long and drags the other handle
 * along when the selection would exceed [maxWindowMs].
 */
internal class TrimStripDragHandler(
    private val pointerScope: PointerInputScope,
    private val durationMs: Long,
    private val target: Ref.IntRef,
    private val minWindowMs: Long,
    private val maxWindowMs: Long,
    private val curEnd: State<Long>,
    private val curOnChange: State<(Long, Long) -> Unit>,
    private val curStart: State<Long>,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        change.consume()
        val xFrac = (change.position.x / pointerScope.size.width)
        // A pointer at a quarter of the width on a 40000 ms clip gives 10000 ms, and positions
        // past either edge clamp to 0 or durationMs.
        val rawMs = (xFrac * durationMs).toLong().coerceIn(0L, durationMs)
        if (target.element == 1) {
            val newStart = rawMs.coerceAtMost(curEnd.value - minWindowMs).coerceAtLeast(0L)
            val end = curEnd.value
            var newEnd = end
            // The end follows when the window passes maxWindowMs, so end 30000, max 10000 and new
            // start 15000 give end 25000.
            if (end - newStart > maxWindowMs) newEnd = (newStart + maxWindowMs).coerceAtMost(durationMs)
            curOnChange.value.invoke(newStart, newEnd)
        } else {
            val newEnd = rawMs.coerceAtLeast(curStart.value + minWindowMs).coerceAtMost(durationMs)
            var newStart = curStart.value
            if (newEnd - newStart > maxWindowMs) newStart = (newEnd - maxWindowMs).coerceAtLeast(0L)
            curOnChange.value.invoke(newStart, newEnd)
        }
    }
}
