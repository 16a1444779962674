package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Records the index of the focused grid card.
 */
internal class SetFocusedGridIndexAction(
    private val i: Int,
    private val focusedGridIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // i is fixed at construction, so each grid card needs its own instance.
        writeFocusedGridIndex(focusedGridIndex, i)
    }
}
