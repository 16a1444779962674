/*
 * On disposal, copies the first visible index and pixel offset of both the category list and the
 * channel list into the HomeViewModel, so they outlive this composition.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.bravebex.livepro.network.Category

private class ScrollStateDisposable(
    private val vm: HomeViewModel,
    private val catsListState: LazyListState,
    private val chListState: LazyListState,
    private val selectedCat: State<Category?>,
) : DisposableEffectResult {
    override fun dispose() {
        vm.catsScrollIndex = catsListState.firstVisibleItemIndex
        vm.catsScrollOffset = catsListState.firstVisibleItemScrollOffset
        vm.chScrollIndex = chListState.firstVisibleItemIndex
        vm.chScrollOffset = chListState.firstVisibleItemScrollOffset
        // Saves which category the channel position belongs to, or null when none is selected, so
        // a later restore can check that the offsets match the list shown.
        vm.chScrollCategoryId = selectedCat.value?.id
    }
}
