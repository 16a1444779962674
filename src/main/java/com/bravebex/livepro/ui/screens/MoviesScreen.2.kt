package com.bravebex.livepro.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.bravebex.livepro.data.PlaybackPos
import com.bravebex.livepro.network.Category
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// State readers and writers used by the movies screen, plus the helper that scrolls
// the category list to the selected category and moves focus onto it.

private fun readAllCats(allCats: State<List<Category>>): List<Category> = allCats.value

internal fun readHiddenCatNames(hiddenCatNames: State<Set<String>>): Set<String> =
    hiddenCatNames.value

private fun readCatsLoading(catsLoading: State<Boolean>): Boolean = catsLoading.value

private fun readCatsError(catsError: State<String?>): String? = catsError.value

private fun readMoviesState(
    moviesState: State<MoviesViewModel.MoviesState>
): MoviesViewModel.MoviesState = moviesState.value

internal fun readSelectedCat(selectedCat: State<Category?>): Category? = selectedCat.value

internal fun readEditingCats(editingCats: State<Boolean>): Boolean = editingCats.value

internal fun readPositions(
    positions: State<Map<String, PlaybackPos>>
): Map<String, PlaybackPos> = positions.value

private fun readFavToast(favToast: State<String?>): String? = favToast.value

internal fun readFocusRestored(focusRestored: MutableState<Boolean>): Boolean = focusRestored.value

private fun writeFocusRestored(focusRestored: MutableState<Boolean>, value: Boolean) {
    focusRestored.value = value
}

internal fun readWorkingCats(workingCats: MutableState<List<Category>?>): List<Category>? =
    workingCats.value

private fun writeWorkingCats(workingCats: MutableState<List<Category>?>, value: List<Category>?) {
    workingCats.value = value
}

internal fun readWorkingHidden(workingHidden: MutableState<Set<String>?>): Set<String>? =
    workingHidden.value

private fun writeWorkingHidden(workingHidden: MutableState<Set<String>?>, value: Set<String>?) {
    workingHidden.value = value
}

internal fun readGrabbedIndex(grabbedIndex: MutableState<Int?>): Int? = grabbedIndex.value

private fun writeGrabbedIndex(grabbedIndex: MutableState<Int?>, value: Int?) {
    grabbedIndex.value = value
}

private fun readPendingGrabCatId(pendingGrabCatId: MutableState<String?>): String? = pendingGrabCatId.value

private fun writePendingGrabCatId(pendingGrabCatId: MutableState<String?>, value: String?) {
    pendingGrabCatId.value = value
}

private fun readMenuCat(menuCat: MutableState<Category?>): Category? = menuCat.value

private fun writeMenuCat(menuCat: MutableState<Category?>, value: Category?) {
    menuCat.value = value
}

private fun readMenuCatNeighborId(menuCatNeighborId: MutableState<String?>): String? = menuCatNeighborId.value

private fun writeMenuCatNeighborId(menuCatNeighborId: MutableState<String?>, value: String?) {
    menuCatNeighborId.value = value
}

internal fun readRestoreCatFocusId(restoreCatFocusId: MutableState<String?>): String? = restoreCatFocusId.value

private fun writeRestoreCatFocusId(restoreCatFocusId: MutableState<String?>, value: String?) {
    restoreCatFocusId.value = value
}

internal fun readFocusedCatIndex(focusedCatIndex: MutableState<Int>): Int = focusedCatIndex.value

private fun writeFocusedCatIndex(focusedCatIndex: MutableState<Int>, value: Int) {
    focusedCatIndex.value = value
}

private fun readShowSaveDialog(showSaveDialog: MutableState<Boolean>): Boolean = showSaveDialog.value

private fun writeShowSaveDialog(showSaveDialog: MutableState<Boolean>, value: Boolean) {
    showSaveDialog.value = value
}

internal fun readSwallowOk(swallowOk: MutableState<Boolean>): Boolean = swallowOk.value

private fun writeSwallowOk(swallowOk: MutableState<Boolean>, value: Boolean) {
    swallowOk.value = value
}

private fun readContentHasFocus(contentHasFocus: MutableState<Boolean>): Boolean = contentHasFocus.value

private fun writeContentHasFocus(contentHasFocus: MutableState<Boolean>, value: Boolean) {
    contentHasFocus.value = value
}

private fun readGridHasFocus(gridHasFocus: MutableState<Boolean>): Boolean = gridHasFocus.value

private fun writeGridHasFocus(gridHasFocus: MutableState<Boolean>, value: Boolean) {
    gridHasFocus.value = value
}

internal fun readFocusedGridIndex(focusedGridIndex: MutableState<Int>): Int = focusedGridIndex.value

private fun writeFocusedGridIndex(focusedGridIndex: MutableState<Int>, value: Int) {
    focusedGridIndex.value = value
}

private fun readPendingGridWrapId(pendingGridWrapId: MutableState<Int?>): Int? = pendingGridWrapId.value

private fun writePendingGridWrapId(pendingGridWrapId: MutableState<Int?>, value: Int?) {
    pendingGridWrapId.value = value
}

internal fun goToCategory(
    scope: CoroutineScope,
    allCats: State<List<Category>>,
    hiddenCatNames: State<Set<String>>,
    selectedCat: State<Category?>,
    catsListState: LazyListState,
    selectedCatFocus: FocusRequester
) {
    // Hidden categories are dropped by name before indexing, so the target index counts only
    // categories not in the hidden set.
    val list = readAllCats(allCats).filter { it.name !in readHiddenCatNames(hiddenCatNames) }
    // Gives -1 when nothing is selected or the selected category is among the hidden ones.
    val i = list.indexOfFirst { it.id == readSelectedCat(selectedCat)?.id }
    // A -1 index falls back to the first item, which is also the target when the filtered list is
    // empty.
    val target = i.coerceAtLeast(0)
    // The scroll and focus run later in the coroutine, so this function returns before either has
    // happened.
    scope.launch {
        // Only scroll if the item is not fully in view; it then lands about a third down the viewport.
        val info = catsListState.layoutInfo
        // visibleItemsInfo holds only laid-out items, so an item outside it is treated as not
        // visible.
        val vis = info.visibleItemsInfo.firstOrNull { it.index == target }
        // Only a fully shown item counts; one clipped at either edge still triggers a scroll.
        val alreadyVisible = vis != null &&
            vis.offset >= info.viewportStartOffset &&
            vis.offset + vis.size <= info.viewportEndOffset
        if (!alreadyVisible) {
            val viewport = info.viewportEndOffset - info.viewportStartOffset
            // A failed scroll is swallowed so the focus request below still runs.
            runCatching {
                // A negative scrollOffset puts the item below the viewport start; with a 1000px
                // viewport the offset is -350, so the item starts about 350px down.
                catsListState.scrollToItem(target, scrollOffset = (viewport * -0.35f).toInt())
            }
            delay(40) // let the new layout place it before focusing
        }
        // requestFocus throws when the requester is not attached to a composed item; runCatching
        // turns that into a silent no-op instead of a crash.
        runCatching { selectedCatFocus.requestFocus() }
    }
}
