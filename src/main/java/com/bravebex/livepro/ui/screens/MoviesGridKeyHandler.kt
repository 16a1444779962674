/*
 * Handles D-pad presses on the movie grid before its cards see them. It consumes only two edge
 * moves and returns false for everything else, so normal focus search proceeds. A left press in
 * the first column sends focus to the sidebar through goToCategory. A down press on the last row
 * scrolls back to the top and records the card in the same column as a pending focus target.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.bravebex.livepro.network.Category
import com.bravebex.livepro.network.VodStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * onPreviewKeyEvent body of the movies grid in MoviesScreen.
 */
internal class MoviesGridKeyHandler(
    private val colCount: Int,
    private val filtered: List<VodStream>,
    private val scope: CoroutineScope,
    private val focusedGridIndex: MutableState<Int>,
    private val allCats: State<List<Category>>,
    private val hiddenCatNames: State<Set<String>>,
    private val selectedCat: State<Category?>,
    private val catsListState: LazyListState,
    private val selectedCatFocus: FocusRequester,
    private val gridState: LazyGridState,
    private val pendingGridWrapId: MutableState<Int?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(kev: KeyEvent): Boolean {
        // Key-up events fall through untouched.
        if (kev.type != KeyEventType.KeyDown) return false
        // The colCount > 0 guard also keeps the modulo and division below from dividing by zero;
        // with one row or less, there is nothing to wrap to.
        val multiRow = colCount > 0 && filtered.size > colCount
        return when {
            // LEFT past first column → focus the selected category in the sidebar
            kev.key == Key.DirectionLeft && colCount > 0 && readFocusedGridIndex(focusedGridIndex) % colCount == 0 -> {
                goToCategory(scope, allCats, hiddenCatNames, selectedCat, catsListState, selectedCatFocus)
                true
            }
            // DOWN past last row → wrap to first row, same column
            multiRow && kev.key == Key.DirectionDown && readFocusedGridIndex(focusedGridIndex) / colCount == filtered.lastIndex / colCount -> {
                // Example: with 5 columns, 12 items and focus on 11, both 11 / 5 values are 2, so
                // the target column is 11 % 5 = 1 and the pending id is that of filtered[1].
                val targetCol = minOf(readFocusedGridIndex(focusedGridIndex) % colCount, filtered.lastIndex)
                // The id is written only after scrollToItem returns, so the first row is in place
                // before it is stored.
                scope.launch { gridState.scrollToItem(0); writePendingGridWrapId(pendingGridWrapId, filtered[targetCol].id) }
                true
            }
            else -> false
        }
    }
}
