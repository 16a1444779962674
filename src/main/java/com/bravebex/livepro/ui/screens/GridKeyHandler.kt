/*
 * Handles keys for the series grid and reports whether each key was consumed. On key-down, LEFT in
 * the first column hands focus to the category list through goToCategory. DOWN on the last row
 * launches a coroutine that scrolls back to the top and marks the first-row item in the same
 * column for wrap focus. The column is focusedGridIndex % colCount.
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
import com.bravebex.livepro.network.SeriesItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * D-pad grid gezinti kısayolları: satır başındayken SOL → kategori listesine geç;
 * son satırdayken AŞAĞI → ızgarayı başa kaydırıp aynı sütundaki ilk öğeye sar.
 */
internal class GridKeyHandler(
    private val colCount: Int,
    private val filtered: List<SeriesItem>,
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

    override fun invoke(e: KeyEvent): Boolean {
        // Only key-down counts, so the matching key-up passes through unconsumed.
        if (e.type != KeyEventType.KeyDown) return false
        // The colCount > 0 check prevents a modulo by zero. With 4 columns, index 8 gives 8 % 4 =
        // 0, which is the first column.
        val goLeft = e.key == Key.DirectionLeft && colCount > 0 && focusedGridIndex.value % colCount == 0
        // Rows are compared by integer division. With 10 items and 4 columns, lastIndex 9 falls in
        // row 2, so indices 8 and 9 match. size > colCount requires more than one row.
        val atBottomRow = colCount > 0 && filtered.size > colCount && e.key == Key.DirectionDown && focusedGridIndex.value / colCount == filtered.lastIndex / colCount
        return when {
            goLeft -> { goToCategory(scope, allCats, hiddenCatNames, selectedCat, catsListState, selectedCatFocus); true }
            atBottomRow -> {
                // The same column in the first row: index 9 with 4 columns targets index 1.
                val target = (focusedGridIndex.value % colCount).coerceAtMost(filtered.lastIndex)
                // Scrolling suspends, so it runs in scope, and the handler returns true before the
                // scroll finishes.
                scope.launch { ScrollToFilteredItem(gridState, filtered, target, pendingGridWrapId).run() }
                true
            }
            else -> false
        }
    }
}
