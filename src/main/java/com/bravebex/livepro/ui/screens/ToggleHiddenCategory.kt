package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bravebex.livepro.network.Category

// En mode edicio alterna el nom de la categoria del conjunt de "ocultes" del treball; fora
// del mode edicio no fa res.
internal class ToggleHiddenCategory(
    private val cat: Category,
    private val editingCats: State<Boolean>,
    private val workingHidden: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
    if (editingCats.value) {
        // Assigns a new set so the state change is seen, and same-named categories toggle together
        // because the key is the name.
        val h = workingHidden.value.toMutableSet()
        if (cat.name in h) h.remove(cat.name) else h.add(cat.name)
        workingHidden.value = h
    }
    }
}
