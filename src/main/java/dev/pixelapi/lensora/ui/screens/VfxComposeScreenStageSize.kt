/*
 * Size-change callback that stores the latest stage size in shared state, so composables reading
 * stageSize see the new size.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

internal class VfxComposeScreenStageSize(
    private val stageSize: MutableState<IntSize>,
) : Function1<IntSize, Unit> {
    override fun invoke(size: IntSize) {
        stageSize.value = size
    }
}
