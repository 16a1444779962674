package com.bravebex.livepro.ui.screens

import androidx.compose.runtime.MutableState

// Registra quina categoria te el focus del d-pad.
internal class FocusCategoryAction(
    private val index: Int,
    private val focusedCatIndex: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
    // CategoryKeyHandler reads this to detect Down on the last row.
    focusedCatIndex.value = index
    }
}
