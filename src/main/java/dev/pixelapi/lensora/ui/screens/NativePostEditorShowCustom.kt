/*
 * Sets showCustom to true through setShowCustom and touches no custom text.
 */
package dev.pixelapi.lensora.ui.screens

import androidx.compose.runtime.MutableState

class NativePostEditorShowCustom(
    private val showCustom: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowCustom(showCustom, true)
    }
}
