/*
 * Key handler for the live category list that returns true when it consumes an event. Its checks
 * run in a fixed order. First, an OK press is swallowed until it is released. Next, Down on the
 * last category wraps to the first. Finally, while a bouquet or a normal category is grabbed in
 * edit mode, Up/Down moves it one slot in its working list, and the grabbed index follows it. Any
 * event not consumed returns false.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.bravebex.livepro.data.Bouquet
import com.bravebex.livepro.network.Category
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LiveCatsKeyHandler(
    val editing: Boolean,
    val displayCats: List<Category>,
    val bouquets: List<Bouquet>,
    val scope: CoroutineScope,
    val swallowOk: MutableState<Boolean>,
    val focusedCatKey: MutableState<String?>,
    val listState: LazyListState,
    val firstCatFocus: FocusRequester,
    val grabbedBouquetIndex: MutableState<Int?>,
    val workingBouquets: MutableState<List<Bouquet>>,
    val grabbedIndex: MutableState<Int?>,
    val workingCats: MutableState<List<Category>>,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // OK-Taste verschlucken, bis sie losgelassen wird
        if (swallowOk.value && (event.key == Key.DirectionCenter
                    || event.key == Key.Enter || event.key == Key.NumPadEnter)
        ) {
            if (event.type == KeyEventType.KeyUp) swallowOk.value = false
            return true
        }
        // DOWN auf der letzten Kategorie springt zur ersten Kategorie, aber nur
        // wenn der Fokus gerade dort ist.
        if (!editing && event.type == KeyEventType.KeyDown
            && event.key == Key.DirectionDown
            && FAVORITES_CAT.id != (
                displayCats.lastOrNull()?.id
                    ?: bouquets.lastOrNull()?.let { bouquetCatId(it.id) }
                    ?: RECENT_CAT.id
                )
            && focusedCatKey.value == (
                displayCats.lastOrNull()?.id
                    ?: bouquets.lastOrNull()?.let { bouquetCatId(it.id) }
                    ?: RECENT_CAT.id
                )) {
            // Fokus auf die erste Kategorie in einer Coroutine setzen
            scope.launch(block = FocusFirstCatAction(listState, firstCatFocus))
            return true
        }
        // === Bouquet-Item im Edit grabbed ===
        grabbedBouquetIndex.value?.let { gb ->
            if (event.type == KeyEventType.KeyDown) {
                when (event.key) {
                    Key.DirectionUp -> {
                        if (gb > 0) {
                            // Example: with gb = 2 and list [A,B,C,D], removeAt(2) takes C and
                            // add(1, C) gives [A,C,B,D], so the grab index becomes 1. A new list
                            // is assigned so the state value changes.
                            val l = workingBouquets.value.toMutableList()
                            l.add(gb - 1, l.removeAt(gb)); workingBouquets.value = l; grabbedBouquetIndex.value = gb - 1
                        }
                        // At the top edge nothing moves, but Up is still reported as consumed.
                        return true
                    }
                    Key.DirectionDown -> {
                        // Down stops at size - 1, and at the bottom the key is still consumed.
                        if (gb < workingBouquets.value.size - 1) {
                            val l = workingBouquets.value.toMutableList()
                            l.add(gb + 1, l.removeAt(gb)); workingBouquets.value = l; grabbedBouquetIndex.value = gb + 1
                        }
                        return true
                    }
                }
            }
            return false
        }
        // === Normale Kategorie im Edit grabbed ===
        grabbedIndex.value?.let { g ->
            if (event.type == KeyEventType.KeyDown) {
                when (event.key) {
                    Key.DirectionUp -> {
                        // Same remove-then-insert move as for bouquets, applied to workingCats and
                        // grabbedIndex.
                        if (g > 0) { val l = workingCats.value.toMutableList(); l.add(g - 1, l.removeAt(g)); workingCats.value = l; grabbedIndex.value = g - 1 }
                        return true
                    }
                    Key.DirectionDown -> {
                        if (g < workingCats.value.size - 1) { val l = workingCats.value.toMutableList(); l.add(g + 1, l.removeAt(g)); workingCats.value = l; grabbedIndex.value = g + 1 }
                        return true
                    }
                }
            }
            return false
        }
        return false
    }
}
