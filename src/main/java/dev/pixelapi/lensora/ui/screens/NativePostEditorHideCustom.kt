/*
 * Dismisses the custom-instruction dialog by setting the shared visibility flag to false.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

internal class NativePostEditorHideCustom(
    private val showCustom: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() { showCustom.value = false }
}
