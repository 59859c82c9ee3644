package dev.pixelapi.lensora.ui.screens

// Default per-item value for the list: always null.
object NullItemKey : (Any) -> Nothing? {
    /**
     * Returning null for every item lets the list fall back to its own default key and content
     * type.
     */
    override fun invoke(item: Any): Nothing? = null
}
