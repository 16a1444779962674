/*
 * A click callback that passes the category to onSelectCat, but does nothing while editing is
 * true.
 */
package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.network.Category

class CatSelectAction(
    private val editing: Boolean,
    private val onSelectCat: (Category) -> Unit,
    private val cat: Category,
) : () -> Unit {
    override fun invoke() {
        if (!editing) {
            onSelectCat(cat)
        }
    }
}
