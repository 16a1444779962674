package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.MutableState

// Alterna el mode agafat d'una categoria quan la fila es pot reordenar i som a TV;
// altrament no fa res.
internal class ToggleGrabbedIndex(
    private val canReorderRow: Boolean,
    private val isTv: Boolean,
    private val index: Int,
    private val grabbedIndex: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
    if (canReorderRow && isTv) {
        // Pressing the grabbed row again releases it, and pressing another row moves the grab
        // there.
        grabbedIndex.value = if (grabbedIndex.value == index) null else index
    }
    }
}
