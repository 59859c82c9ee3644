package dev.pixelapi.lensora.ui.screens

/** Default no-op two-string callback for the ready pane. */
object ReadyPaneTextPairIgnored : (String, String) -> Unit {
    /**
     * Drops both strings; used as the default when no handler is given.
     */
    override fun invoke(name: String, value: String) = Unit
}
