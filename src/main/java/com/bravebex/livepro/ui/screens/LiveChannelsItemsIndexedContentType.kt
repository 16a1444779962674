package com.bravebex.livepro.ui.screens

// Content type provider for the indexed items of the live channel list; every item shares one type.
internal class LiveChannelsItemsIndexedContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? {
        // The item is read only so that a bad index still throws. The type is always null.
        items[index]
        return null
    }
}
