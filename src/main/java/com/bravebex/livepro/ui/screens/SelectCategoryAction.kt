/*
 * Click actions for category rows: each one passes its category to the view model's selectCategory
 * only while edit mode is off, so a tap during editing does nothing.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.State
import com.bravebex.livepro.network.Category

// Tria una categoria en mode normal; en mode edicio no fa res.
internal class SelectCategoryAction(
    private val vm: MoviesViewModel,
    private val cat: Category,
    private val editingCats: State<Boolean>
) : () -> Unit {
    override fun invoke() {
    if (!editingCats.value) vm.selectCategory(cat)
    }
}


internal class SeriesSelectCategoryAction(
    private val vm: SeriesViewModel,
    private val cat: Category,
    private val editingCats: State<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Edit mode is read from the State on every click, not captured when the action is built.
        if (!editingCats.value) vm.selectCategory(cat)
    }
}
