package dev.pixelapi.lensora.ui.screens

import dev.pixelapi.lensora.network.PixelApi

// Maps a list index to the key of the item at that position.
class ItemKeyAt(
    private val key: (PixelApi.RecentGen) -> Any?,
    private val items: List<PixelApi.RecentGen>,
) : (Int) -> Any? {
    /**
     * An index outside items throws, so items must be the same list the count was taken from.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
