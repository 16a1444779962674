/*
 * Click handler that, only while categories are being edited, adds or removes this category's name
 * in the working hidden set.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bravebex.livepro.network.Category

internal class ToggleHiddenAction(
    private val cat: Category,
    private val editingCats: State<Boolean>,
    private val workingHidden: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        if (editingCats.value) {
            // Works on a copy, so the state receives a new set rather than a mutated one.
            val h = workingHidden.value.toMutableSet()
            if (cat.name in h) h.remove(cat.name) else h.add(cat.name)
            workingHidden.value = h
        }
    }
}
