/*
 * Turns an index into a key by calling the key function with that index and its category.
 */
package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.network.Category

private class LiveCatsIndexedKey(
    private val key: (Int, Category) -> Any,
    private val items: List<Category>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
