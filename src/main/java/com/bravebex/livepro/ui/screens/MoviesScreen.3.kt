package com.bravebex.livepro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.ImageLoader
import com.bravebex.livepro.network.Category
import com.bravebex.livepro.network.VodStream
import com.bravebex.livepro.ui.components.TvSearchField
import com.bravebex.livepro.ui.theme.outline
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun applyCatEditAndClose(
    vm: MoviesViewModel,
    workingCats: MutableState<List<Category>>,
    workingHidden: MutableState<Set<String>>,
    showSaveDialog: MutableState<Boolean>,
) {
    // Commits the working order and hidden set before leaving edit mode, then closes the dialog.
    vm.applyCatEdit(workingCatsOf(workingCats), workingHiddenOf(workingHidden))
    vm.toggleEditCats()
    setShowSaveDialog(showSaveDialog, false)
}

private fun onEditCatsButton(
    vm: MoviesViewModel,
    editingCats: State<Boolean>,
    showSaveDialog: MutableState<Boolean>,
) {
    // While editing, the button opens the save dialog instead of toggling, so leaving edit mode
    // goes through a save choice.
    if (isEditingCats(editingCats)) setShowSaveDialog(showSaveDialog, true) else vm.toggleEditCats()
}

@Composable
private fun MovieGrid(
    colCount: Int, filtered: List<VodStream>, allCats: State<List<Category>?>,
    hiddenCatNames: State<Set<String>?>, selectedCat: State<Category?>,
    scope: CoroutineScope, catsListState: LazyListState, gridState: LazyGridState,
    pad: androidx.compose.ui.unit.Dp, gridColumns: GridCells, positions: State<Map<String, Int>?>,
    imageLoader: ImageLoader, vm: MoviesViewModel, onMovieClick: (VodStream) -> Unit,
    gridHasFocus: MutableState<Boolean>, focusedGridIndex: MutableState<Int?>, selectedCatFocus: FocusRequester,
    pendingGridWrapId: MutableState<String?>, gridWrapFocus: FocusRequester, restoreFocusId: Int?,
    restoreFocus: FocusRequester, focusRestored: MutableState<Boolean>,
) {
    // hasFocus is true when any cell inside the grid holds focus, not just the grid itself.
    LazyVerticalGrid(
        columns = gridColumns,
        modifier = Modifier
            .fillMaxSize()
            .onFocusChanged { setGridHasFocus(gridHasFocus, it.hasFocus) }
            .onPreviewKeyEvent(remember(
                colCount, filtered, allCats, hiddenCatNames, selectedCat,
                scope, catsListState, gridState,
            ) {
                // Built inside remember, so a new handler is created only when one of the listed
                // keys changes. The other arguments are captured from the composition that built
                // it.
                MoviesGridKeyHandler(
                    colCount = colCount, filtered = filtered, scope = scope,
                    focusedGridIndex = focusedGridIndex, allCats = allCats,
                    hiddenCatNames = hiddenCatNames, selectedCat = selectedCat,
                    catsListState = catsListState,
                    selectedCatFocus = selectedCatFocus,
                    gridState = gridState,
                    pendingGridWrapId = pendingGridWrapId,
                )
            }),
        state = gridState,
        contentPadding = PaddingValues(horizontal = pad, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Keying items by movie id keeps each cell's state and focus attached to its movie when
        // the filtered list changes. Two movies with the same id in one list make the lazy grid
        // throw.
        itemsIndexed(filtered, key = { _, m -> m.id }) { index, movie ->
            MovieGridItem(
                filtered = filtered, index = index, movie = movie,
                gridWrapFocus = gridWrapFocus, restoreFocusId = restoreFocusId,
                restoreFocus = restoreFocus, imageLoader = imageLoader,
                vm = vm, onMovieClick = onMovieClick,
                positions = positions, pendingGridWrapId = pendingGridWrapId,
                focusRestored = focusRestored, focusedGridIndex = focusedGridIndex,
            )
        }
    }
}

private fun grabCategory(
    cat: Category, vm: MoviesViewModel,
    pendingGrabCatId: MutableState<String?>, menuCat: MutableState<Category?>,
) {
    // The grab target is recorded and the menu closed before edit mode is switched on.
    setPendingGrabCatId(pendingGrabCatId, cat.id)
    setMenuCat(menuCat, null)
    vm.toggleEditCats()
}

private fun hideCategory(
    vm: MoviesViewModel, cat: Category, scope: CoroutineScope,
    menuCatNeighborId: MutableState<String?>, restoreCatFocusId: MutableState<String?>,
    firstCatFocus: FocusRequester, menuCat: MutableState<Category?>,
) {
    // The category is hidden before focus is moved, so focus never targets the hidden entry.
    vm.toggleHideCat(cat)
    // Move focus to the neighbouring category, or to the first one when there is none.
    val n = menuCatNeighborIdOf(menuCatNeighborId)
    if (n != null) {
        // Only the target id is stored here; the neighbour is not focused directly.
        setRestoreCatFocusId(restoreCatFocusId, n)
    } else {
        scope.launch { firstCatFocus.requestFocus() }
    }
    setMenuCat(menuCat, null)
}

@Composable
fun InListSearchBar(query: String, onQueryChange: (String) -> Unit) {
    TvSearchField(
        query = query,
        onQueryChange = onQueryChange,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        placeholder = "Filter…",
        textSize = 13.sp,
    )
    androidx.compose.foundation.layout.Box(
        modifier = Modifier.fillMaxWidth().height(1.dp).background(outline)
    )
}
