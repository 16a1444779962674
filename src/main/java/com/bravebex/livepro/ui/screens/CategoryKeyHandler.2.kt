package com.bravebex.livepro.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.bravebex.livepro.network.Category
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Key handler of the series category list.
internal class CategoryKeyHandler(
    private val displayCats: List<Category>,
    private val scope: CoroutineScope,
    private val lockedPrefix: Int,
    private val swallowOk: MutableState<Boolean>,
    private val editingCats: State<Boolean>,
    private val focusedCatIndex: MutableState<Int>,
    private val catsListState: LazyListState,
    private val firstCatFocus: FocusRequester,
    private val grabbedIndex: MutableState<Int?>,
    private val workingCats: MutableState<List<Category>>,
) : (KeyEvent) -> Boolean {
    /**
     * Branch order matters: the OK guard runs first, then the DOWN wrap-around, and only then
     * reordering, which needs a grabbed row. Returning true consumes the event.
     */
    override fun invoke(ke: KeyEvent): Boolean =
            when {
                // Idle-Guard: OK/Enter verschlucken, bis die Taste losgelassen wird.
                swallowOk.value && (ke.key == Key.DirectionCenter || ke.key == Key.Enter || ke.key == Key.NumPadEnter) -> {
                    // Both press and release are consumed, and the flag clears only on KeyUp, so
                    // no part of that press reaches the row.
                    if (ke.type == KeyEventType.KeyUp) swallowOk.value = false
                    true
                }
                // DOWN auf letzter Kategorie: zurück zum Anfang.
                // Nur im Browse-Modus (nicht beim Sortieren) und nur wenn es mehr als eine Kategorie gibt.
                !editingCats.value && ke.type == KeyEventType.KeyDown &&
                    ke.key == Key.DirectionDown && displayCats.lastIndex > 0 &&
                    focusedCatIndex.value >= displayCats.lastIndex -> {
                    // Scrolling first brings row 0 into the list, the 40 ms pause lets it lay out,
                    // and runCatching covers a requester not yet attached.
                    scope.launch {
                        catsListState.scrollToItem(0)
                        kotlinx.coroutines.delay(40)
                        runCatching { firstCatFocus.requestFocus() }
                    }
                    true
                }
                // With no grabbed row, the key falls through to normal focus movement.
                grabbedIndex.value == null -> false
                // Only KeyDown moves a row; KeyUp and other types are not consumed.
                ke.type != KeyEventType.KeyDown -> false
                ke.key == Key.DirectionUp -> {
                    val gi = grabbedIndex.value!!
                    // Cannot move the locked prefix rows (fixed top rows).
                    if (gi > lockedPrefix) {
                        // A new list is assigned so the state sees a change. With lockedPrefix =
                        // 2, a row at index 3 moves to 2, while one at 2 stays.
                        val l = workingCats.value.toMutableList()
                        val item = l.removeAt(gi); l.add(gi - 1, item)
                        workingCats.value = l
                        // The grab follows the moved row, so repeated presses keep moving it.
                        grabbedIndex.value = gi - 1
                    }
                    // Consumed even when blocked, so focus stays on the grabbed row.
                    true
                }
                ke.key == Key.DirectionDown -> {
                    val gi = grabbedIndex.value!!
                    // The last row cannot move further down.
                    if (gi < workingCats.value.size - 1) {
                        val l = workingCats.value.toMutableList()
                        val item = l.removeAt(gi); l.add(gi + 1, item)
                        workingCats.value = l
                        grabbedIndex.value = gi + 1
                    }
                    true
                }
                else -> false
            }
}
