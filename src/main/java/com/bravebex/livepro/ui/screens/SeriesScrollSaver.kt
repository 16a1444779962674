/*
 * Copies the scroll positions of a category list and a grid, plus the selected category's id, into
 * the view model when a Compose effect is disposed.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.bravebex.livepro.network.Category

class SeriesScrollSaver(
    private val vm:           SeriesViewModel,
    private val catsListState: LazyListState,
    private val gridState:     LazyGridState,
    private val selectedCat:   State<Category?>
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change, so it captures the
     * last positions.
     */
    override fun dispose() {
        vm.catsScrollIndex    = catsListState.firstVisibleItemIndex
        vm.catsScrollOffset   = catsListState.firstVisibleItemScrollOffset
        vm.gridScrollIndex    = gridState.firstVisibleItemIndex
        vm.gridScrollOffset   = gridState.firstVisibleItemScrollOffset
        // Stored as null when no category is selected.
        vm.gridScrollCategoryId = selectedCat.value?.id
    }
}
