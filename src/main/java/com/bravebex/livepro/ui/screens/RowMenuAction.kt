/*
 * Click handler for a category row: outside edit mode it opens the row menu, and in edit mode it
 * grabs or releases the row on TV.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bravebex.livepro.network.Category

internal class RowMenuAction(
    private val index: Int,
    private val displayCats: List<Category>,
    private val cat: Category,
    private val canReorderRow: Boolean,
    private val isTv: Boolean,
    private val editingCats: State<Boolean>,
    private val menuCatNeighborId: MutableState<String?>,
    private val menuCat: MutableState<Category?>,
    private val grabbedIndex: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        if (!editingCats.value) {
            // Rows at index 0 and 1 never open the menu.
            if (index >= 2) {
                // Stores the next row's id, or the previous row's id for the last row; for
                // example, index 4 of 5 rows takes index 3.
                menuCatNeighborId.value =
                    displayCats.getOrNull(index + 1)?.id
                        ?: displayCats.getOrNull(index - 1)?.id
                menuCat.value = cat
            }
        } else {
            if (canReorderRow && isTv)
                grabbedIndex.value = if (grabbedIndex.value == index) null else index
        }
    }
}
