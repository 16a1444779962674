/*
 * While editing, this callback adds the category's name to the hidden set or removes it. Outside
 * editing it does nothing.
 */
package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.MutableState

import com.bravebex.livepro.network.Category

class ToggleHiddenCatAction(
    private val editing: Boolean,
    private val cat: Category,
    private val workingHidden: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        if (editing) {
            // A fresh copy is changed and then assigned, so the state receives a new set instead
            // of being mutated in place.
            val h = workingHidden.value.toMutableSet()
            if (h.contains(cat.name)) {
                h.remove(cat.name)
            } else {
                h.add(cat.name)
            }
            workingHidden.value = h
        }
    }
}
