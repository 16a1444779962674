/*
 * Reads the category at the index, throwing if out of range, then always returns null.
 */
package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.network.Category

private class LiveCatsIndexedContentType(
    private val items: List<Category>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
