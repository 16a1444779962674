package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bravebex.livepro.network.Category

// Accio del long-press sobre una fila de categoria: fora del mode edicio obre el menu de la
// categoria (a partir de l'index 2) i recorda la fila veina; dins del mode edicio
// agafa/deixa anar el reorder.
internal class CategoryLongPressAction(
    private val index: Int,
    private val displayCats: List<Category>,
    private val cat: Category,
    private val canReorderRow: Boolean,
    private val isTv: Boolean,
    private val editingCats: State<Boolean>,
    private val menuCatNeighborId: MutableState<String?>,
    private val menuCat: MutableState<Category?>,
    private val grabbedIndex: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
    if (!editingCats.value) {
        // Rows 0 and 1 never open the menu.
        if (index >= 2) {
            // Fila veina: la seguent, o l'anterior si no n'hi ha
            menuCatNeighborId.value =
                displayCats.getOrNull(index + 1)?.id ?: displayCats.getOrNull(index - 1)?.id
            menuCat.value = cat
        }
    } else if (canReorderRow && isTv) {
        // Same toggle as ToggleGrabbedIndex, but only in edit mode: the grabbed row is released
        // and any other row takes the grab.
        grabbedIndex.value = if (grabbedIndex.value == index) null else index
    }
    }
}
