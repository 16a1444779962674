package com.bravebex.livepro.ui.screens

// Key provider for the indexed items of the live channel list.
internal class LiveChannelsItemsIndexedKey(private val key: (Int, Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? {
        // Reads the item by index, so an out-of-range index throws.
        val item = items[index]
        return key(index, item)
    }
}
