/*
 * A no-argument callback that does nothing, visible only in this file.
 */
package dev.pixelapi.lensora.ui.screens

private object ProfileEmptyAction1 : Function0<Unit> {
    override fun invoke() {}
}
