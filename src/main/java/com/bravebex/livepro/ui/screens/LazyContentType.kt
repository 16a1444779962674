/*
 * Looks up items[index] and passes it to contentType, and an out-of-range index throws.
 */
package com.bravebex.livepro.ui.screens

class LazyContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
