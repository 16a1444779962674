/*
 * Copies the category list's and the movie grid's scroll positions, plus the selected category's
 * id, into MoviesViewModel when a Compose disposable effect ends.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.bravebex.livepro.network.Category

/** Stores the list and grid scroll positions in the view model when the content leaves composition. */
private class OnDisposeEffect(
    private val vm: MoviesViewModel,
    private val catsListState: LazyListState,
    private val gridState: LazyGridState,
    private val selectedCat: State<Category?>
) : DisposableEffectResult {
    /**
     * Reads each state at the moment of disposal, so the view model holds the last positions shown
     * before the content left composition.
     */
    override fun dispose() {
        // The index and the pixel offset together restore a partly scrolled first item.
        vm.catsScrollIndex = catsListState.firstVisibleItemIndex
        vm.catsScrollOffset = catsListState.firstVisibleItemScrollOffset
        vm.gridScrollIndex = gridState.firstVisibleItemIndex
        vm.gridScrollOffset = gridState.firstVisibleItemScrollOffset
        // Stays null when no category is selected.
        vm.gridScrollCategoryId = selectedCat.value?.id
    }
}
