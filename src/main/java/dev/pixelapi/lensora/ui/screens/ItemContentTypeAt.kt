package dev.pixelapi.lensora.ui.screens

import dev.pixelapi.lensora.network.PixelApi

// Maps a list index to the content type of the item at that position.
class ItemContentTypeAt(
    private val contentType: (PixelApi.RecentGen) -> Any?,
    private val items: List<PixelApi.RecentGen>,
) : (Int) -> Any? {
    /**
     * Items sharing a content type can reuse each other's composed rows.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
