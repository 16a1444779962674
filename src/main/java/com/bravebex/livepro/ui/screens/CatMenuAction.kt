/*
 * A click callback for a category row. Outside editing it opens that row's menu. While editing on
 * TV it grabs or releases the row. While editing off TV it does nothing.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.MutableState

import com.bravebex.livepro.network.Category

class CatMenuAction(
    private val editing: Boolean,
    private val displayCats: List<Category>,
    private val index: Int,
    private val cat: Category,
    private val isTv: Boolean,
    private val menuCatNeighborId: MutableState<String?>,
    private val menuCat: MutableState<Category?>,
    private val grabbedIndex: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        if (!editing) {
            // The neighbor is the next category, or the previous one for the last row. If only one
            // category exists, it is null.
            menuCatNeighborId.value = displayCats.getOrNull(index + 1)?.id ?: displayCats.getOrNull(index - 1)?.id
            menuCat.value = cat
        } else if (isTv) {
            // Pressing the grabbed row again releases it, and any other row takes the grab.
            grabbedIndex.value = if (grabbedIndex.value != index) index else null
        }
    }
}
