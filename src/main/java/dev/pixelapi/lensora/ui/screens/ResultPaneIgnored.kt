/*
 * A no-argument callback that does nothing when invoked.
 */
package dev.pixelapi.lensora.ui.screens

object ResultPaneIgnored : () -> Unit {
    override fun invoke() = Unit
}
