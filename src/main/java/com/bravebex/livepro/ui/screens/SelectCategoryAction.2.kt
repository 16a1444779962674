package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.State
import com.bravebex.livepro.network.Category

internal class SelectCategoryAction(
    private val vm: SeriesViewModel,
    private val cat: Category,
    private val editingCats: State<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Ignored while sorting, so a click there only edits.
        if (!editingCats.value) vm.selectCategory(cat)
    }
}
