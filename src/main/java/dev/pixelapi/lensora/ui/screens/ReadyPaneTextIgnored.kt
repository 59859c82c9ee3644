package dev.pixelapi.lensora.ui.screens

/** Default no-op text callback for the ready pane. */
object ReadyPaneTextIgnored : (String) -> Unit {
    /**
     * Drops the text; used as the default when no handler is given.
     */
    override fun invoke(text: String) = Unit
}
