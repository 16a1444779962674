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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Gestor de tecles del panell de categories: primer el bloqueig del Ok,
// despres el "d-pad Avall al final -> salt a la part superior" i
// finalment el reorder de categories amb agafat. Si alguna branca ha consumit
// la tecla retorna true i la resta no s'executen.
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
    private val workingCats: MutableState<List<Category>>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = handleKeyEvent(event)

    fun handleKeyEvent(event: KeyEvent): Boolean {
    if (swallowOk.value &&
        (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter)
    ) {
        // Both press and release are consumed, and the flag clears only on release, so the whole
        // Ok press is swallowed.
        if (event.type == KeyEventType.KeyUp) swallowOk.value = false
        return true
    }

    // d-pad Avall sobre l'ultima categoria -> salta a la part superior
    if (!editingCats.value && event.type == KeyEventType.KeyDown &&
        event.key == Key.DirectionDown
    ) {
        val last = displayCats.lastIndex
        // Needs at least two rows, since with zero or one there is nowhere to jump.
        if (last > 0 && focusedCatIndex.value >= last) {
            scope.launch {
                catsListState.scrollToItem(0)
                // Gives row 0 time to be laid out after the scroll, because requestFocus fails
                // while its requester is not attached.
                delay(40)
                runCatching { firstCatFocus.requestFocus() }
            }
            return true
        }
    }

    // Arrow keys only reorder while a row is grabbed.
    val gi = grabbedIndex.value ?: return false
    if (event.type != KeyEventType.KeyDown) return false
    return when (event.key) {
        Key.DirectionUp -> {
            // Rows before lockedPrefix are fixed, so a grabbed row never moves above index
            // lockedPrefix.
            if (gi > lockedPrefix) {
                val l = workingCats.value.toMutableList()
                // Swaps with the row above, so [A, B, C] with gi = 2 becomes [A, C, B].
                l.add(gi - 1, l.removeAt(gi))
                workingCats.value = l
                grabbedIndex.value = gi - 1
            }
            // Consumed even at the limit, so focus stays on the grabbed row.
            true
        }
        Key.DirectionDown -> {
            if (gi < workingCats.value.size - 1) {
                val l = workingCats.value.toMutableList()
                l.add(gi + 1, l.removeAt(gi))
                workingCats.value = l
                grabbedIndex.value = gi + 1
            }
            true
        }
        else -> false
    }
    }
}
